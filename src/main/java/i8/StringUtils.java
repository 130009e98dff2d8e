package i8;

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

    public static boolean isValid(Object value) {
        return text.StringUtils.isValid(value);
    }

    public static String nullToEmpty(String s) {
        return text.StringUtils.nullToEmpty(s);
    }

    public static String asString(Object o) {
        return text.StringUtils.asString(o);
    }

    public static String normalize(String s) {
        return text.StringUtils.normalize(s);
    }

    public static boolean areEqual(Object a, Object b) {
        return text.StringUtils.areEqual(a, b);
    }

    public static boolean equals(Object a, Object b) {
        return text.StringUtils.equals(a, b);
    }

    public static boolean stringsEqual(String a, String b) {
        return text.StringUtils.stringsEqual(a, b);
    }

    public static boolean areEqualStrings(String a, String b) {
        return text.StringUtils.areEqualStrings(a, b);
    }

    public static boolean isSameAccount(Object a, Object b) {
        return text.StringUtils.isSameAccount(a, b);
    }
}
