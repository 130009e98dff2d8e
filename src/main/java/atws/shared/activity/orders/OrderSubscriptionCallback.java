/*
 * Subscription task whose completion moves the deferred subscribe work onto OrderExecutor; the
 * queued OrderSubscriptionRunnable releases the host state and calls doSubscribe on logic.
 */
package atws.shared.activity.orders;

import atws.shared.activity.base.ActivityHost;

import orders.OrderExecutor;

/**
 * Finishes the subscription once the host task completes.
 */
public class OrderSubscriptionCallback extends ActivityHost.Subscription
{
    public final OrderSubscriptionLogic2 logic;

    public OrderSubscriptionCallback(OrderSubscriptionLogic2 logic, OrderSubscriptionLogic orderPanel)
    {
        orderPanel.super();
        this.logic = logic;
    }

    @Override
    public void onComplete()
    {
        OrderExecutor.instance.execute( new OrderSubscriptionRunnable( this ) );
    }
}
