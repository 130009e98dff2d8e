package messages;

/**
 * Reads the booleans of message values: "1", "true", "Y" are true; "0", "false", "N" are false;
 * anything else, null included, is no value (null).
 */
public final class BooleanParser {
    private BooleanParser() {
    }

    public static Boolean parse(String text) {
        if (text == null) {
            return null;
        }
        String t = text.trim();
        if ("1".equals(t) || "true".equalsIgnoreCase(t) || "Y".equalsIgnoreCase(t)) {
            return Boolean.TRUE;
        }
        if ("0".equals(t) || "false".equalsIgnoreCase(t) || "N".equalsIgnoreCase(t)) {
            return Boolean.FALSE;
        }
        return null;
    }
}
