/*
 * Turns a reply into a ResultHandler call: either the error, or an AlgoConfigResponse built from
 * the message. After either call callback is nulled, so the adapter serves a single reply.
 */
package orders;

import subscription.BaseSubscriber;

import messages.FixMessage;

public class OrderRequestAdapter extends BaseSubscriber {
    public ResultHandler callback;

    public OrderRequestAdapter(ResultHandler callback) {
        this.callback = callback;
    }

    @Override
    public void onError(String error) {
        callback.onError(error);
        callback = null;
    }

    @Override
    public void onMessage(FixMessage response) {
        AlgoConfigResponse result = AlgoConfigResponse.fromResponse(response);
        callback.onResult(result);
        callback = null;
    }
}
