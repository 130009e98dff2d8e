package app.alerts;

/**
 * Rules on the status of an alert.
 */
public final class AlertUtils {

    private AlertUtils() {
    }

    /** A final status no longer changes: the alert fired, was cancelled or expired, so it is not fetched again. */
    public static boolean isFinal(String status) {
        return AlertStates.isClosed(status);
    }
}
