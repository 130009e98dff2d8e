/*
 * Moves a rules answer from the worker thread onto the owner's ui action queue, where
 * RulesResponseHandler applies it.
 */
package atws.shared.activity.orders;

import orders.OrderRulesResponse;

public class RulesResponsePoster implements Runnable {
    public final RulesRequestCallback callback;
    public final OrderRulesResponse response;

    public RulesResponsePoster(final RulesRequestCallback callback, final OrderRulesResponse response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public void run() {
        callback.owner.ui.postAction(new RulesResponseHandler(this));
    }
}
