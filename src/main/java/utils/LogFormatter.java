package utils;

/**
 * Cuts long data for log lines.
 */
public class LogFormatter {

    public static String format(String text, int limit) {
        return LogUtils.shorten(text, limit);
    }
}
