package text;

import java.util.Collection;
import java.util.Map;

/**
 * The shared string helpers (text.StringUtils) under this package's name.
 */
public class QuoteUtils {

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
}
