package callback;

/**
 * The reply handler (messaging.HeartbeatCallback) under this package's name.
 */
public interface HeartbeatCallback extends messaging.HeartbeatCallback {
}
