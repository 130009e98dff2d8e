/*
 * Both checks take null without throwing.
 */
package common;

import java.util.Objects;

/**
 * Null-safe equality and emptiness checks.
 */
public class CoreUtils {

    public static boolean safeEquals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isEmpty(CharSequence s) {
        // Whitespace-only text is not empty here.
        return s == null || s.length() == 0;
    }
}
