package core;

import java.util.Collection;
import java.util.Map;

/**
 * The shared string helpers (text.StringUtils) under this package's name.
 */
public class StringUtils {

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

    public static String notNull(String s) {
        return text.StringUtils.notNull(s);
    }

    public static boolean areEqual(Object a, Object b) {
        return text.StringUtils.areEqual(a, b);
    }
}
