/*
 * Adapts BaseSubscriber callbacks to an OrderStatusListener. Errors and timeouts pass straight
 * through, and each message becomes an OrderStatusMessage, filled by OrderColumns before it goes
 * to onOrderStatus. keepOpen is only stored and exposed.
 */
package orders;

import java.util.Map;

import subscription.BaseSubscriber;
import messages.FixMessage;
import text.StringUtils;

public class OrderResponseListener extends BaseSubscriber {

    public final OrderStatusListener listener;

    public final boolean keepOpen;

    public OrderResponseListener(OrderStatusListener listener, boolean keepOpen) {
        this.listener = listener;
        this.keepOpen = keepOpen;
    }

    @Override
    public void onError(String error) {
        listener.onError(error);
    }

    @Override
    public void onTimeout() {
        listener.onTimeout();
    }

    @Override
    public void onMessage(FixMessage message) {
        OrderStatusMessage response = new OrderStatusMessage(message);
        OrderColumns.populate(message, response);
        listener.onOrderStatus(response);
    }

    public boolean isKeepOpen() {
        return keepOpen;
    }

    /**
     * Returns true when the reply's order id equals the listener's, whether or not the reply has
     * warnings; onStatus fires only for a non-empty warning map. A different id returns false and
     * calls nothing.
     */
    public boolean matchAndDispatch(FixMessage response) {
        MessageWriter fields = new MessageWriter(response);
        if (StringUtils.areEqual(listener.orderId(), fields.getOrderId())) {
            Map<String, String> warnings = fields.getWarnings();
            if (warnings != null && warnings.size() > 0) {
                listener.onStatus(warnings, fields.getOrderId(), fields.getParentOrderId(), fields.getAccount(), fields.getConid());
            }
            return true;
        }
        return false;
    }
}
