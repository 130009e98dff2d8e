package subscription;

/**
 * A subscription to data that comes in several messages until it is done.
 */
public interface Subscriber {

    /** Hears the end of the data it subscribed to. */
    interface Listener {
        /** All the data came. */
        boolean isDone();

        /** The backend ended the subscription, with its closing text. */
        default void onFinish(String message) {
        }
    }
}
