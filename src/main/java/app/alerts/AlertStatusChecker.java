package app.alerts;

/**
 * Reads the status of an alert: an alert that the server has not stored yet has no status, or
 * the status "New".
 */
public final class AlertStatusChecker {
    public static final String NEW = "New";

    private AlertStatusChecker() {
    }

    public static boolean isNewStatus(String status) {
        return status == null || status.trim().length() == 0 || NEW.equalsIgnoreCase(status.trim());
    }
}
