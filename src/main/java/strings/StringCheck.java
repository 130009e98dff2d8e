package strings;

import java.util.Collection;
import java.util.Map;

/**
 * The shared string helpers (text.StringUtils) under this package's name.
 */
public class StringCheck {

    public static boolean isEmpty(CharSequence s) {
        return text.StringUtils.isEmpty(s);
    }

    public static boolean isEmpty(Collection c) {
        return text.StringUtils.isEmpty(c);
    }

    public static boolean isEmpty(Map m) {
        return text.StringUtils.isEmpty(m);
    }

    public static boolean isEmpty(Object[] a) {
        return text.StringUtils.isEmpty(a);
    }

    public static boolean isEmpty(Object o) {
        return text.StringUtils.isEmpty(o);
    }

    public static boolean isNotEmpty(Object o) {
        return text.StringUtils.isNotEmpty(o);
    }

    public static boolean isNotEmpty(CharSequence s) {
        return text.StringUtils.isNotEmpty(s);
    }

    public static boolean isNotEmpty(Collection c) {
        return text.StringUtils.isNotEmpty(c);
    }

    public static boolean isNotEmpty(Map m) {
        return text.StringUtils.isNotEmpty(m);
    }

    public static boolean isNotEmpty(Object[] a) {
        return text.StringUtils.isNotEmpty(a);
    }
}
