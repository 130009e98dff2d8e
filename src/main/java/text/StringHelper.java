/*
 * Pass-throughs to StringUtils, where null or zero-length text counts as empty.
 */
package text;

/**
 * Null-safe emptiness checks.
 */
public class StringHelper {

    public static boolean isEmpty(CharSequence s) {
        return StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(CharSequence s) {
        return StringUtils.isNotEmpty(s);
    }
}
