/*
 * Null-safe emptiness checks for collections, plus a warning passed on to Logger2.
 */
package utils;

import java.util.Collection;

/**
 * Collection checks and a log shortcut.
 */
public class BaseUtils {

    public static void warning(String message) {
        Logger2.warning(message);
    }

    /**
     * A null collection counts as empty, so isNotEmpty(null) is false.
     */
    public static boolean isNullOrEmpty(Collection c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection c) {
        return !isNullOrEmpty(c);
    }
}
