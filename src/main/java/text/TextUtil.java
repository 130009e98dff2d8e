package text;

import java.util.Collection;
import java.util.Map;

/**
 * The shared string helpers (text.StringUtils) under this package's name.
 */
public class TextUtil {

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

    public static boolean areEqual(Object a, Object b) {
        return StringUtils.areEqual(a, b);
    }
}
