package orders;

import java.util.Map;

public interface OrderStatusListener {
    /**
     * Indicates that request failed.
     */
    void onError(String error);

    /**
     * Indicates that request timed out.
     */
    void onTimeout();

    /**
     * Status change event. OrderStatusSubscription forwards it to its callback only while one is
     * set.
     */
    void onStatus(Map statusChanges, Long orderId, Long filledQuantity, String avgFillPrice, String ocaGroupId);

    /**
     * Order status request was successful. Full message is provided.
     */
    void onOrderStatus(OrderStatusMessage orderStatusMessage);

    /**
     * Id of the requested order.
     */
    Long orderId();
}
