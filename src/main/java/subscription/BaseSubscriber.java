package subscription;

import messaging.HeartbeatCallback;
import utils.Logger2;

/**
 * A reply handler for one request; failures are logged unless a subclass handles them.
 */
public abstract class BaseSubscriber implements HeartbeatCallback {

    @Override
    public void onFail(String reason) {
        onError(reason);
    }

    public void onError(String reason) {
        onFailure(reason);
    }

    /**
     * The request failed (refused, dropped or timed out): logged unless a subclass handles it.
     */
    public void onFailure(String reason) {
        Logger2.logError(getClass().getSimpleName() + " failed: " + reason);
    }

    @Override
    public void onTimeout() {
        onFail("timeout");
    }
}
