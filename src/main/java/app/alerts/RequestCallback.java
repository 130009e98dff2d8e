package app.alerts;

/**
 * Hears the replies of an alerts request: the alert records of each reply, or why it failed.
 */
public interface RequestCallback {

    void onFail(String errorMessage);

    void onAlerts(AbstractStorage alerts);

    /** A reply that holds no alert records. */
    default void onData(Object newData) {
    }
}
