package handlers;

import messages.FixMessage;

/**
 * A reply handler (messaging.HeartbeatCallback) whose reply may also be taken as onReply.
 */
public interface HeartbeatCallback extends messaging.HeartbeatCallback {

    default void onReply(FixMessage reply) {
    }

    @Override
    default void onMessage(FixMessage message) {
        onReply(message);
    }
}
