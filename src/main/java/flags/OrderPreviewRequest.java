package flags;

import app.flags.OrderPreviewModel;
import orders.Order;

/**
 * The preview request of one order of several that are previewed apart (the orders of an OCA group):
 * an order preview ("OP") carrying the order. Its answer (OrdersPreview) names the request that it
 * answers, so that it goes back to its order.
 */
public final class OrderPreviewRequest {

    private OrderPreviewRequest() {
    }

    public static OrderPreviewModel create(Order order) {
        OrderPreviewModel request = new OrderPreviewModel();
        if (order != null) {
            order.writeTo(request);
        }
        return request;
    }

    /** The preview of one order as the backend sent it. */
    public static class OrdersPreview {
        private final String m_orderKey;
        private final String m_jsonPayload;

        public OrdersPreview(String orderKey, String jsonPayload) {
            m_orderKey = orderKey;
            m_jsonPayload = jsonPayload;
        }

        /** The id of the request that the preview answers, as ConnectionController.sendMessage returned it. */
        public String getOrderKey() {
            return m_orderKey;
        }

        /** The preview's JSON (JSON_DATA); null when the answer has none. */
        public String jsonPayload() {
            return m_jsonPayload;
        }

        @Override
        public String toString() {
            return "OrdersPreview[orderKey=" + m_orderKey + ", json=" + m_jsonPayload + "]";
        }
    }
}
