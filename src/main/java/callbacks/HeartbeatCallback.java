package callbacks;

import messages.FixMessage;

/**
 * A reply handler (messaging.HeartbeatCallback) whose reply arrives as a record update or as a
 * message to process: an implementation overrides the one it uses.
 */
public interface HeartbeatCallback extends messaging.HeartbeatCallback {

    default void onRecordUpdate(FixMessage message) {
    }

    default void process(FixMessage message) {
    }

    @Override
    default void onMessage(FixMessage message) {
        onRecordUpdate(message);
        process(message);
    }
}
