package orders;

import java.util.Map;

/**
 * Receives the status of a submitted order: its warnings or status fields, its update, a failure
 * or a timeout. The subscription delivers through onStatus, onOrderUpdated, onError and
 * onTimeout; a listener overrides the methods it names.
 */
public interface OrderStatusCallback {

    /** The status fields (warnings) of the order, with its ids and filled size. */
    default void onStatus(Map fields, Long orderId, Long filledSize, String reason, String timestamp) {
        onWarnings(fields, orderId, filledSize, reason, timestamp);
        onData(fields, orderId, filledSize, reason, timestamp);
    }

    default void onWarnings(Map warnings, Long orderId, Long taskId, String realOrderId, String userCondId) {
    }

    default void onData(Map data, Long delta, Long receiveTime, String pattern, String response) {
    }

    /** The order went through and was updated. */
    default void onOrderUpdated() {
        onOrderStatus();
        onUpdate();
        onOrderCompleted();
    }

    default void onOrderStatus() {
    }

    default void onUpdate() {
    }

    default void onOrderCompleted() {
    }

    default void onRefresh() {
    }

    default void onError(String error) {
        onFailed(error);
    }

    default void onFailed(String error) {
    }

    default void onTimeout() {
        onUnknownFailure();
    }

    default void onUnknownFailure() {
    }
}
