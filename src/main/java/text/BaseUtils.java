/*
 * Static pass-throughs to StringUtils: isNull and isNotNull test for null, and equal and sameText
 * use its null-safe equality, so two nulls match.
 */
package text;

/**
 * The shared string helpers (text.StringUtils) under this package's name.
 */
public class BaseUtils {

    public static boolean isNull(Object o) {
        return StringUtils.isNull(o);
    }

    public static boolean isNotNull(Object o) {
        return StringUtils.isNotNull(o);
    }

    public static boolean equal(Object a, Object b) {
        return StringUtils.equal(a, b);
    }

    public static boolean sameText(String a, String b) {
        return StringUtils.sameText(a, b);
    }
}
