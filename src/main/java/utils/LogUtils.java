package utils;

/**
 * Log shortcuts (to Logger2) and helpers for log lines.
 */
public class LogUtils {

    public static void debug(String message) {
        Logger2.debug(message);
    }

    public static void err(String message) {
        Logger2.err(message);
    }

    public static void log(String message, boolean important) {
        Logger2.log(message, important);
    }

    public static void logEvent(String message) {
        Logger2.log(message);
    }

    public static boolean isNotBlank(CharSequence s) {
        return text.StringUtils.isNotBlank(s);
    }

    /** The text cut to the limit, with "..." marking a cut. */
    public static String shorten(String text, int limit) {
        if (text == null || text.length() <= limit) {
            return text;
        }
        return text.substring(0, limit) + "...";
    }
}
