package app.alerts2;

/**
 * Checks an alert's name before it is sent: a name goes on the wire as one field, so it must hold
 * some text and no control characters (they would split or end the field).
 */
public final class MarketDataSubscriber {

    private MarketDataSubscriber() {
    }

    public static boolean isValid(String name) {
        if (name == null || name.trim().isEmpty()) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            if (Character.isISOControl(name.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
