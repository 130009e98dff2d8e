/*
 * Adapts a subscriber to a ClarificationHandler: an error string goes to onFailure, and each
 * message is wrapped in a ClarificationResponse and passed to onSuccess.
 */
package app.clarification;

import subscription.BaseSubscriber;

import messages.FixMessage;

public class ClarificationCallbackAdapter extends BaseSubscriber {

    public final ClarificationHandler callback;

    public ClarificationCallbackAdapter(ClarificationHandler callback) {
        this.callback = callback;
    }

    @Override
    public void onError(String error) {
        callback.onFailure(error);
    }

    @Override
    public void onMessage(FixMessage message) {
        callback.onSuccess(new ClarificationResponse(message));
    }
}
