package common;

/**
 * The shared string helpers (text.StringUtils) under this package's name.
 */
public class Equality {

    public static boolean stringsEqual(String a, String b) {
        return text.StringUtils.stringsEqual(a, b);
    }

    public static boolean objectsEqual(Object a, Object b) {
        return text.StringUtils.objectsEqual(a, b);
    }
}
