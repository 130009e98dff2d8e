package fyi;

import java.util.List;

/**
 * Gets the reply to an FYI request (a configuration or a page of notifications). The replies are
 * named onResult (the list of the reply, which hands it on to onConfigReceived and onSuccess),
 * onComplete (the request ended), onFailure and onError (it failed, by id and by text): a
 * listener overrides the ones it wants.
 */
public interface ActiveConfigListener extends callbacks.DisclaimerCallback {

    default void onResult(int requestId, List items) {
        onConfigReceived(requestId, items);
        onSuccess(requestId, items);
    }

    default void onSuccess(int requestId, List items) {
    }

    default void onFailure(int requestId) {
    }

    /** The status code of the reply, where the transport gives one. */
    default void onResponseCode(int responseCode) {
    }
}
