/*
 * Each isUnset overload forwards to the matching text.StringUtils.isUnset, so int, long, double
 * and Number values share one unset check.
 */
package numbers;

/**
 * The shared string helpers (text.StringUtils) under this package's name.
 */
public class NumberUtils {

    public static boolean isUnset(int v) {
        return text.StringUtils.isUnset(v);
    }

    public static boolean isUnset(long v) {
        return text.StringUtils.isUnset(v);
    }

    public static boolean isUnset(double v) {
        return text.StringUtils.isUnset(v);
    }

    public static boolean isUnset(Number v) {
        return text.StringUtils.isUnset(v);
    }
}
