package messaging;

import messages.FixMessage;

/**
 * Gets the reply to a request sent through ConnectionController.sendMessage, or its failure.
 */
public interface HeartbeatCallback {
    void onMessage(FixMessage message);

    /**
     * The backend refused the request, or the connection dropped before the reply.
     */
    default void onFail(String reason) {
    }

    /**
     * No reply came within the request's timeout.
     */
    default void onTimeout() {
        onFail("timeout");
    }
}
