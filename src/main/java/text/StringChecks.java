package text;

import java.util.Collection;
import java.util.Map;

/**
 * The shared string helpers (text.StringUtils) under this package's name.
 */
public class StringChecks {

    public static boolean isEmpty(CharSequence s) {
        return StringUtils.isEmpty(s);
    }

    public static boolean isEmpty(Collection c) {
        return StringUtils.isEmpty(c);
    }

    public static boolean isEmpty(Map m) {
        return StringUtils.isEmpty(m);
    }

    public static boolean isEmpty(Object[] a) {
        return StringUtils.isEmpty(a);
    }

    public static boolean isNotEmpty(CharSequence s) {
        return StringUtils.isNotEmpty(s);
    }

    public static boolean isNotEmpty(Collection c) {
        return StringUtils.isNotEmpty(c);
    }

    public static boolean isNotEmpty(Map m) {
        return StringUtils.isNotEmpty(m);
    }

    public static boolean isNotEmpty(Object[] a) {
        return StringUtils.isNotEmpty(a);
    }

    public static boolean isBlank(CharSequence s) {
        return StringUtils.isBlank(s);
    }

    public static boolean areEqual(Object a, Object b) {
        return StringUtils.areEqual(a, b);
    }

    public static boolean isEqual(Object a, Object b) {
        return StringUtils.isEqual(a, b);
    }
}
