/*
 * Static shortcuts: isEmpty treats a null collection like an empty one, and warn and log pass
 * their messages straight to Logger2.
 */
package utils;

import java.util.Collection;

/**
 * Collection check and log shortcuts.
 */
public class Utils {

    public static boolean isEmpty(Collection c) {
        return c == null || c.isEmpty();
    }

    public static void warn(String message) {
        Logger2.warning(message);
    }

    public static void log(String message, boolean important) {
        Logger2.log(message, important);
    }
}
