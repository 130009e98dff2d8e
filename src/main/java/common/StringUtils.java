package common;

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

    public static boolean isEmptyList(Collection c) {
        return text.StringUtils.isEmptyList(c);
    }

    public static String nullToEmpty(String s) {
        return text.StringUtils.nullToEmpty(s);
    }

    public static boolean areEqual(Object a, Object b) {
        return text.StringUtils.areEqual(a, b);
    }

    public static boolean isEqual(Object a, Object b) {
        return text.StringUtils.isEqual(a, b);
    }

    public static boolean equals(Object a, Object b) {
        return text.StringUtils.equals(a, b);
    }

    public static boolean equal(Object a, Object b) {
        return text.StringUtils.equal(a, b);
    }

    public static boolean sameText(String a, String b) {
        return text.StringUtils.sameText(a, b);
    }

    public static boolean objectsEqual(Object a, Object b) {
        return text.StringUtils.objectsEqual(a, b);
    }

    public static boolean equalsNullSafe(Object a, Object b) {
        return text.StringUtils.equalsNullSafe(a, b);
    }

    public static boolean isUndefined(Number v) {
        return text.StringUtils.isUndefined(v);
    }

    public static boolean isZero(Number v) {
        return text.StringUtils.isZero(v);
    }

    public static boolean isZero(String v) {
        return text.StringUtils.isZero(v);
    }
}
