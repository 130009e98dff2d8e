package orders;

/**
 * Receives the order rules of one request, or why they couldn't be had. Callers deliver through
 * onResponse and onError; a listener overrides whichever success and failure method it names.
 */
public interface OrderRulesCallback {

    default void onResponse(OrderRulesResponse response) {
        onSuccess(response);
    }

    default void onSuccess(OrderRulesResponse response) {
        onRulesReceived(response);
    }

    default void onRulesReceived(OrderRulesResponse response) {
        onOrderRules(response);
    }

    default void onOrderRules(OrderRulesResponse response) {
    }

    default void onError(String error) {
        onFailure(error);
    }

    default void onFailure(String error) {
        onFailed(error);
    }

    default void onFailed(String error) {
        onFail(error);
    }

    default void onFail(String error) {
    }
}
