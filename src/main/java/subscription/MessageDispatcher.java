package subscription;

import messages.FixMessage;
import messaging.HeartbeatCallback;

/**
 * Hands account related data messages to their listener until it is finished.
 */
public final class MessageDispatcher {

    /** Takes account related data messages; as the reply callback of its request, each reply goes to handleAccountRelatedData. */
    public interface Listener extends HeartbeatCallback {
        @Override
        default void onMessage(FixMessage message) {
            handleAccountRelatedData(message);
        }

        /** No more messages are wanted. */
        boolean isFinished();

        void onError(String error);

        void handleAccountRelatedData(FixMessage message);
    }

    private MessageDispatcher() {
    }
}
