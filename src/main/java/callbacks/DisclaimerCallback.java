package callbacks;

import java.util.List;

/**
 * Receives the outcome of a disclaimer or notification settings request; an implementation
 * overrides the replies it expects.
 */
public interface DisclaimerCallback {

    default void onSuccess(int transactionId) {
    }

    default void onComplete(int code) {
    }

    default void onConfigReceived(int transactionId, List items) {
    }

    default void onError(String errorMsg) {
    }
}
