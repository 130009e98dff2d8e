/*
 * Queued work run after the subscription handler completes: releases the host state held for that
 * handler, then performs the deferred subscribe through doSubscribe.
 */
package atws.shared.activity.orders;

public class OrderSubscriptionRunnable implements Runnable
{
    public final OrderSubscriptionCallback callback;

    public OrderSubscriptionRunnable( OrderSubscriptionCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void run()
    {
        OrderSubscriptionLogic2 logic = callback.logic;
        logic.host.releaseState(logic.subscriptionHandler);
        callback.logic.doSubscribe();
    }
}
