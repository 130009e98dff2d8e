package preview;

import app.flags.OrderPreviewModel;
import orders.OrderFailResponse;

/**
 * Receives the answer to an order preview request: the preview, or why there is none. The
 * request delivers through onOrderPreviewData, onFail (a rejected order, with its fail response),
 * onError (no answer) and onTimeout; a listener overrides the methods it names, and the others
 * pass the news on.
 */
public interface OrderPreviewCallback {

    default void onOrderPreviewData(OrderPreviewModel.OrderPreviewInfo preview) {
    }

    default void onFail(String message, OrderFailResponse response) {
        onFailure(message, response);
    }

    default void onFailure(String message, OrderFailResponse response) {
        onError(message, response);
    }

    default void onError(String message, OrderFailResponse response) {
    }

    default void onError(String message) {
        onFailure(message);
    }

    default void onFailure(String message) {
        onFail(message, null);
    }

    default void onTimeout(String message) {
        onError(message);
    }
}
