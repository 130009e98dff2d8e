package subscription;

import messages.FixMessage;

/**
 * Hands account related data messages to their listener until it is finished.
 */
public final class MessageDispatcher {

    /** Takes account related data messages. */
    public interface Listener {
        /** No more messages are wanted. */
        boolean isFinished();

        void onError(String error);

        void handleAccountRelatedData(FixMessage message);
    }

    private MessageDispatcher() {
    }
}
