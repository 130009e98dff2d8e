package app.alert;

import app.alerts.Alert;

/**
 * The settings that the very first mobile trade alert (MTA) gets before it is saved: it is active,
 * lasts until cancelled (GTC), repeats (it reports every trade, not only the first), and notifies
 * with the text of the triggered condition unless it already has a message.
 */
public final class AlertDefaults {

    public static final String TIME_IN_FORCE = "GTC";

    private AlertDefaults() {
    }

    public static void applyDefaults(Alert alert) {
        if (alert == null) {
            return;
        }
        alert.setActive(Boolean.TRUE);
        alert.setTimeInForce(TIME_IN_FORCE);
        alert.setRecurring(true);
        if (alert.getMessage() == null || alert.getMessage().length() == 0) {
            alert.setMessage(Alert.DEFAULT_MESSAGE);
        }
    }
}
