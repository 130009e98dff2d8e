package app.alerts;

/**
 * The states that the server reports for an alert. An alert is active while it waits for its
 * conditions; it is closed once it fired, was cancelled or expired.
 */
public final class AlertStates {
    public static final String ACTIVE = "Active";
    public static final String INACTIVE = "Inactive";
    public static final String TRIGGERED = "Triggered";
    public static final String CANCELLED = "Cancelled";
    public static final String EXPIRED = "Expired";

    private AlertStates() {
    }

    public static boolean isActive(String state) {
        return ACTIVE.equalsIgnoreCase(state);
    }

    public static boolean isClosed(String state) {
        return TRIGGERED.equalsIgnoreCase(state) || CANCELLED.equalsIgnoreCase(state) || EXPIRED.equalsIgnoreCase(state);
    }
}
