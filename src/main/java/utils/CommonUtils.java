/*
 * Static helpers that turn null into a default value, compare with null-safety and pass messages
 * to Logger2 as errors or info.
 */
package utils;

import java.util.Objects;

/**
 * Null-safe value helpers and log shortcuts.
 */
public class CommonUtils {

    /**
     * Never returns null, so callers can use String methods on the result directly.
     */
    public static String toNotNull(String s) {
        return s == null ? "" : s;
    }

    /** The text as it is (spans kept), or "" for null. */
    public static CharSequence toNotNull(CharSequence s) {
        return s == null ? "" : s;
    }

    public static boolean isNull(Object o) {
        return o == null;
    }

    /**
     * Two nulls are equal; a null and a non-null are not.
     */
    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /**
     * Unboxes without a NullPointerException: toInt(null, -1) gives -1, toInt(5, -1) gives 5.
     */
    public static int toInt(Integer value, int defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static boolean toBoolean(Boolean value, boolean defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static void logError(String message, Throwable cause) {
        Logger2.err(message, cause);
    }

    public static void logErrorMessage(String message) {
        Logger2.err(message);
    }

    public static void logInfo(String message, boolean important) {
        Logger2.log(message, important);
    }
}
