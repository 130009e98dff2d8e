/*
 * Receives the answer to one rules request and keeps the request's type, conidEx, side char and
 * record so that answer can be matched later. A failure clears the owner's requestId and shows the
 * error. A success is handed to the worker thread as a RulesResponsePoster.
 */
package atws.shared.activity.orders;

import control.Record;

import orders.OrderRulesCallback;
import orders.OrderRulesResponse;
import orders.OrderRulesType;

import utils.Logger2;

import atws.shared.app.AppWorkerThread;

public class RulesRequestCallback implements OrderRulesCallback {
    public final String conidEx;
    public final OrderRulesType type;
    public final char sourceChar;
    public final BaseOrderSubscriptionLogic owner;
    public final Record record;

    public RulesRequestCallback(final BaseOrderSubscriptionLogic owner, final OrderRulesType type,
                                final String conidEx, final char sourceChar, final Record record) {
        this.owner = owner;
        this.type = type;
        this.conidEx = conidEx;
        this.sourceChar = sourceChar;
        this.record = record;
    }

    @Override
    public void onFailure(String error) {
        owner.requestId = null;
        Logger2.warn("RequestRules FAIL. conidEx=" + conidEx + "; Reason: " + error);
        owner.onRulesFailed();
        // The error goes to the message state for secondary requests or once an order id exists,
        // and otherwise to showMessage2.
        if (OrderRulesType.secondary(type) || owner.orderId != null) {
            owner.ui.setMessageState(error);
        } else {
            owner.ui.showMessage2(error);
        }
    }

    @Override
    public void onSuccess(OrderRulesResponse response) {
        // Only schedules; all matching and storing happens in RulesResponseHandler on the ui
        // action queue.
        AppWorkerThread.getInstance().execute(new RulesResponsePoster(this, response));
    }
}
