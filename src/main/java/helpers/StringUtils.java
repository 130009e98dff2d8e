package helpers;

/**
 * The shared string helpers (text.StringUtils) under this package's name.
 */
public class StringUtils {

    public static boolean isSame(Object a, Object b) {
        return text.StringUtils.isSame(a, b);
    }
}
