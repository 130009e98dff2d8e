package handlers;

/**
 * A reply handler (messaging.HeartbeatCallback) that keeps receiving the replies of its request,
 * not only the first.
 */
public interface Subscriber extends messaging.HeartbeatCallback {
}
