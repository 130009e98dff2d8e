/*
 * Null-safe helpers for texts, values, unset numeric markers, splitting, masking and network
 * state. Most methods are one-line aliases over a few cores: the isEmpty overloads, notNull,
 * Objects.equals, isUnset, parseDouble and split. isEmpty(Object) dispatches to the typed
 * overloads and to isUnset for numbers, so a number holding its MAX_VALUE marker reads as empty.
 * The only shared state is the atomic counter behind nextId; everything else is static and
 * stateless.
 */
package text;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import utils.StringList;

/**
 * Null-safe string and value helpers shared by the whole app. "Unset" numbers are the MAX_VALUE
 * markers the protocol uses for absent values.
 */
public class StringUtils {

    /**
     * Seeded with the wall-clock time when the class loads, so nextId starts just above it (a seed
     * of 1000 gives 1001, 1002, ...), and the atomic increment gives each call, on any thread, its
     * own value.
     */
    private static final AtomicLong s_nextId = new AtomicLong(System.currentTimeMillis());

    // ---- emptiness -------------------------------------------------------------------------

    public static boolean isEmpty(CharSequence s) {
        // Null counts as empty, but a text of spaces does not; isBlank covers that case.
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(Collection c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map m) {
        return m == null || m.isEmpty();
    }

    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }

    /**
     * Any other value: null, an unset number (MAX_VALUE), or an empty JSON array, collection, map
     * or array counts as empty.
     */
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        // The typed checks run first, so text, collections, maps and arrays use their own
        // emptiness rules before the number and toString fallbacks.
        if (o instanceof CharSequence) {
            return isEmpty((CharSequence) o);
        }
        if (o instanceof Collection) {
            return isEmpty((Collection) o);
        }
        if (o instanceof Map) {
            return isEmpty((Map) o);
        }
        if (o instanceof Object[]) {
            return isEmpty((Object[]) o);
        }
        // A JSONArray is neither a Collection nor a Java array, so it needs its own length check.
        if (o instanceof org.json.JSONArray) {
            return ((org.json.JSONArray) o).length() == 0;
        }
        // Numbers are empty only when unset: Integer 0 is not empty, while Integer.MAX_VALUE is.
        if (o instanceof Number) {
            return isUnset((Number) o);
        }
        // Any other object is empty only when its toString is empty; an empty JSONObject prints {}
        // and so is not empty.
        return o.toString().isEmpty();
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isNotEmpty(Collection c) {
        return !isEmpty(c);
    }

    public static boolean isNotEmpty(Map m) {
        return !isEmpty(m);
    }

    public static boolean isNotEmpty(Object[] a) {
        return !isEmpty(a);
    }

    public static boolean notEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isNullOrEmpty(CharSequence s) {
        return isEmpty(s);
    }

    public static boolean isNullOrEmpty(Collection c) {
        return isEmpty(c);
    }

    public static boolean isNullOrEmpty(Object s) {
        // Unlike isEmpty(Object), this goes by the text alone: Integer.MAX_VALUE and an empty
        // list, which prints [], both count as non-empty here.
        return s == null || s.toString().length() == 0;
    }

    public static boolean isNotNullOrEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isEmptyMap(Map m) {
        return isEmpty(m);
    }

    public static boolean isEmptyList(Collection c) {
        return isEmpty(c);
    }

    public static boolean isEmptyList(java.util.Map m) {
        // Same rule as isEmpty(Map).
        return m == null || m.isEmpty();
    }

    public static boolean isEmptyArray(Object[] a) {
        return isEmpty(a);
    }

    /** A value is empty when null or when its text is empty. */
    public static boolean isEmptyValue(Object value) {
        // Goes by toString like isNullOrEmpty(Object), so an unset number or an empty collection
        // is not empty here.
        return value == null || value.toString().length() == 0;
    }

    public static boolean isBlank(CharSequence s) {
        // String.trim drops characters up to U+0020, so " \t " is blank, but a text made only of
        // non-breaking spaces is not.
        return s == null || s.toString().trim().length() == 0;
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    public static boolean hasText(CharSequence s) {
        return !isBlank(s);
    }

    public static boolean hasValue(CharSequence s) {
        return isNotEmpty(s);
    }

    public static boolean hasContent(CharSequence s) {
        return !isBlank(s);
    }

    public static boolean anyNotEmpty(CharSequence... values) {
        // With no arguments the loop never runs and the result is false.
        for (CharSequence v : values) {
            if (isNotEmpty(v)) {
                return true;
            }
        }
        return false;
    }

    /** True when every given text is non-empty. */
    public static boolean isComplete(CharSequence... values) {
        // With no arguments the result is true; a single null or "" makes it false.
        for (CharSequence v : values) {
            if (isEmpty(v)) {
                return false;
            }
        }
        return true;
    }

    /** True when at least one of the given prices is there. */
    public static boolean hasAnyPrice(CharSequence... prices) {
        // Checks only that some text is present, not that it parses: "0" and "n/a" both count as a
        // price.
        return anyNotEmpty(prices);
    }

    public static boolean isNull(Object o) {
        return o == null;
    }

    public static boolean isNotNull(Object o) {
        return o != null;
    }

    public static boolean allNotNull(Object... values) {
        for (Object v : values) {
            if (v == null) {
                return false;
            }
        }
        return true;
    }

    /** A value is valid when it is present and not empty. */
    public static boolean isValid(Object value) {
        // Text-based like isEmptyValue, so "0" and an unset Integer.MAX_VALUE are both valid.
        return !isEmptyValue(value);
    }

    // ---- null replacement ------------------------------------------------------------------

    public static String notNull(String s) {
        return s == null ? "" : s;
    }

    /** The text of a value; null gives "". */
    public static String notNull(Object o) {
        // A String argument typed as String picks the String overload instead; both give the same
        // result.
        return o == null ? "" : o.toString();
    }

    public static String nullToEmpty(String s) {
        return notNull(s);
    }

    public static String emptyIfNull(String s) {
        return notNull(s);
    }

    public static String orEmpty(String s) {
        return notNull(s);
    }

    public static String safeString(Object o) {
        return o == null ? "" : o.toString();
    }

    public static String safeText(String s) {
        return notNull(s);
    }

    public static String nonNull(String s) {
        return notNull(s);
    }

    public static String stripNull(String s) {
        return notNull(s);
    }

    public static String safeToString(Object o) {
        // Unlike safeString, a null gives the four letters "null", not "".
        return String.valueOf(o);
    }

    public static String trimToEmpty(String s) {
        // Trims, and turns null into "".
        return s == null ? "" : s.trim();
    }

    public static String trimmed(String s) {
        // Trims, but keeps null as null.
        return s == null ? null : s.trim();
    }

    public static String nullIfEmpty(String s) {
        // Only zero-length text becomes null; " " is kept as it is.
        return isEmpty(s) ? null : s;
    }

    public static String emptyToNull(String s) {
        return nullIfEmpty(s);
    }

    /** The text of a value, or null for null. */
    public static String asString(Object o) {
        // Null stays null; toDisplayString gives "" instead.
        return o == null ? null : o.toString();
    }

    public static String valueOf(Object o) {
        return asString(o);
    }

    public static String toString(Object o) {
        return asString(o);
    }

    /** Text for display: a missing value shows as empty. */
    public static String toDisplayString(Object o) {
        return o == null ? "" : o.toString();
    }

    public static String format(Object o) {
        return toDisplayString(o);
    }

    public static String formatText(String s) {
        // Trims, and turns null into "".
        return trimToEmpty(s);
    }

    public static String formatDisplay(String s) {
        return trimToEmpty(s);
    }

    /** Adds a percent sign to a value that does not end with one; empty stays empty. */
    public static String formatPercent(String value) {
        if (isEmpty(value)) {
            return "";
        }
        // "12.5" gives "12.5%", and "12.5%" is unchanged; the check is on the last character only,
        // so "5 " gives "5 %".
        return value.endsWith("%") ? value : value + "%";
    }

    /** Upper case, trimmed form used to compare symbols and ids. */
    public static String normalize(String s) {
        // Locale.US keeps case mapping the same on every device: " aapl " gives "AAPL", and a
        // lower-case i always maps to plain I.
        return s == null ? null : s.trim().toUpperCase(Locale.US);
    }

    /** Collapses repeated slashes and resolves "." and ".." segments of a path. */
    public static String normalizePath(String path) {
        if (path == null) {
            return "";
        }
        // The leading slash is remembered here because the split below drops it along with every
        // other empty segment.
        boolean absolute = path.startsWith("/");
        java.util.ArrayDeque<String> parts = new java.util.ArrayDeque<>();
        for (String part : path.split("/")) {
            if (part.isEmpty() || ".".equals(part)) {
                continue;
            }
            if ("..".equals(part)) {
                // ".." drops the previous segment; at the start pollLast finds nothing and returns
                // null, so "/../a" gives "/a" and "a/.." gives "".
                parts.pollLast();
            } else {
                parts.addLast(part);
            }
        }
        // "/a//b/./c/../d/" gives "/a/b/d"; a trailing slash is never kept, and null gives "".
        return (absolute ? "/" : "") + String.join("/", parts);
    }

    public static char firstChar(String s) {
        // Returns the NUL character for null or empty text, so a caller cannot tell empty text
        // from text that starts with NUL.
        return isEmpty(s) ? '\0' : s.charAt(0);
    }

    // ---- comparison ------------------------------------------------------------------------

    public static boolean areEqual(Object a, Object b) {
        // This and all the equality helpers below delegate to Objects.equals: two nulls are equal,
        // a null and a non-null are not, and otherwise a.equals(b) decides, so Integer 1 and Long
        // 1 are not equal.
        return Objects.equals(a, b);
    }

    public static boolean isEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean stringsEqual(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean stringEquals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean equalStrings(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsStrings(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean areStringsEqual(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean areEqualStrings(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsStr(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsText(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean sameText(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isSameText(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isEqualTo(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean objectsEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsObjects(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsObj(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equalObjects(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isEqualObject(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsSafe(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean safeEquals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsNullSafe(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isEqualNullSafe(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isSame(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isSameAs(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isSameValue(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean sameValue(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equalIds(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isSameAccount(Object a, Object b) {
        // Plain equality with no case folding or trimming, so "U123" and "u123" differ.
        return Objects.equals(a, b);
    }

    public static boolean equalsBoolean(Boolean a, Boolean b) {
        return Objects.equals(a, b);
    }

    public static boolean equalLongs(Long a, Long b) {
        return Objects.equals(a, b);
    }

    public static boolean isEqualInt(Integer a, Integer b) {
        return Objects.equals(a, b);
    }

    public static boolean notEquals(Object a, Object b) {
        // Exact negation of Objects.equals, so two nulls are not "not equal".
        return !Objects.equals(a, b);
    }

    public static boolean notEqual(Object a, Object b) {
        return !Objects.equals(a, b);
    }

    public static boolean notEqualObjects(Object a, Object b) {
        return !Objects.equals(a, b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        // Null matches only null, because String.equalsIgnoreCase returns false for a null
        // argument.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean matchesIgnoreCase(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    /** Null-safe equality of two texts. */
    public static boolean matches(String a, String b) {
        // Plain equality, not a regular expression match as in String.matches.
        return Objects.equals(a, b);
    }

    public static boolean contentEquals(CharSequence a, CharSequence b) {
        // Compares characters across CharSequence types, so a String and a StringBuilder holding
        // "ab" match here, which Objects.equals would not report.
        if (a == null || b == null) {
            return a == b;
        }
        return a.toString().contentEquals(b);
    }

    public static boolean contains(String s, String part) {
        // False when either side is null; an empty part is found in any non-null text.
        return s != null && part != null && s.contains(part);
    }

    /** Compares dotted version texts ("1.10" is greater than "1.9"); null counts as lowest. */
    public static boolean isGreater(String a, String b) {
        // A null a is never greater, and a non-null a is greater than a null b, so two nulls give
        // false.
        if (a == null) {
            return false;
        }
        if (b == null) {
            return true;
        }
        // Only the whole text is trimmed; the pieces between the dots are kept as they are.
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // Missing parts count as 0, so "1.0" and "1" are equal and neither is greater.
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int c;
            try {
                // Numeric compare: "1.10" against "1.9" ties on 1, then 10 beats 9, giving true.
                c = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } catch (NumberFormatException e) {
                // Parts that do not parse as longs compare as strings: "1.beta" is greater than
                // "1.alpha", but "1.10" is not greater than "1.x", since '1' sorts before 'x'.
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c > 0;
            }
        }
        // All parts equal gives false, so the check is strictly greater.
        return false;
    }

    /** The same for version numbers; null counts as lowest. */
    public static boolean isGreater(Integer a, Integer b) {
        // 10 against 9 compares as single numeric parts and gives true.
        return isGreater(a == null ? null : a.toString(), b == null ? null : b.toString());
    }

    // ---- unset markers and numbers ---------------------------------------------------------

    public static boolean isUnset(int v) {
        // Only the exact marker counts; Integer.MIN_VALUE and negative values are ordinary
        // numbers.
        return v == Integer.MAX_VALUE;
    }

    public static boolean isUnset(long v) {
        return v == Long.MAX_VALUE;
    }

    public static boolean isUnset(double v) {
        // Only Double.MAX_VALUE counts; NaN and infinity are not unset.
        return v == Double.MAX_VALUE;
    }

    /** Null or one of the MAX_VALUE markers. */
    public static boolean isUnset(Number v) {
        if (v == null) {
            return true;
        }
        // A Float holding Float.MAX_VALUE matches on floatValue, and a Double holding
        // Double.MAX_VALUE matches on doubleValue.
        if (v instanceof Double || v instanceof Float) {
            return v.doubleValue() == Double.MAX_VALUE || v.floatValue() == Float.MAX_VALUE;
        }
        if (v instanceof Long) {
            // A Long is unset only at Long.MAX_VALUE; a Long holding Integer.MAX_VALUE is not.
            return v.longValue() == Long.MAX_VALUE;
        }
        // Integer and any other Number type are compared through longValue against
        // Integer.MAX_VALUE.
        return v.longValue() == Integer.MAX_VALUE;
    }

    public static boolean isUndefined(Number v) {
        return isUnset(v);
    }

    public static boolean isIntNull(Integer v) {
        // Auto-unboxing is safe here because the null check runs first.
        return v == null || v == Integer.MAX_VALUE;
    }

    public static boolean isValidConid(Integer conid) {
        // Zero, negatives and the unset marker are all rejected.
        return conid != null && conid > 0 && conid != Integer.MAX_VALUE;
    }

    public static boolean isZero(Number v) {
        // Null counts as zero, and -0.0 equals 0 too.
        return v == null || v.doubleValue() == 0;
    }

    public static boolean isZero(String v) {
        // Null, blank and unparsable text all count as zero: "0.00" and "abc" both give true.
        Double d = parseDouble(v);
        return d == null || d == 0;
    }

    /** "1", "true" or "Y" (any case) mark a set flag. */
    public static boolean isTrueFlag(String flag) {
        // "1" must match exactly, so " 1" and "yes" are not set flags.
        return flag != null && ("1".equals(flag) || "true".equalsIgnoreCase(flag) || "y".equalsIgnoreCase(flag));
    }

    public static boolean isFalse(Boolean value) {
        // True only for Boolean.FALSE; null gives false.
        return Boolean.FALSE.equals(value);
    }

    public static boolean isNumber(String s) {
        // Whatever Double.valueOf accepts counts, including "NaN", "Infinity", "1e3" and "1d".
        return parseDouble(s) != null;
    }

    /** The number in a text, or null when it holds none. */
    public static Double parseDouble(String s) {
        if (isBlank(s)) {
            return null;
        }
        try {
            // Trimmed first, so " 2.5 " gives 2.5 instead of null.
            return Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean parseBoolean(String s) {
        // Trimmed before comparing, so "TRUE " and " 1" give true; unlike isTrueFlag, "y" gives
        // false.
        return s != null && ("true".equalsIgnoreCase(s.trim()) || "1".equals(s.trim()));
    }

    public static long nextId() {
        return s_nextId.incrementAndGet();
    }

    // ---- lists, masking and devices --------------------------------------------------------

    public static StringList split(String s, String separator) {
        // Keeps empty pieces: "a,,b" split on "," gives a, "", b.
        return split(s, separator, false);
    }

    /** Splits on a literal separator; with skipEmpty the empty pieces are dropped. */
    public static StringList split(String s, String separator, boolean skipEmpty) {
        StringList result = new StringList();
        if (s == null) {
            return result;
        }
        int start = 0;
        int idx;
        // A null or empty separator skips the loop, so the whole text becomes one piece; an empty
        // separator would otherwise match at the same index forever.
        while (separator != null && !separator.isEmpty() && (idx = s.indexOf(separator, start)) >= 0) {
            String part = s.substring(start, idx);
            if (!skipEmpty || !part.isEmpty()) {
                result.add(part);
            }
            // Moves past the whole separator, so multi-character separators such as "::" are
            // consumed in full.
            start = idx + separator.length();
        }
        // The remainder is always examined, so "a," gives a, "" and "" gives a single "" unless
        // skipEmpty is set.
        String last = s.substring(start);
        if (!skipEmpty || !last.isEmpty()) {
            result.add(last);
        }
        return result;
    }

    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object p : parts) {
            // StringBuilder.append writes "null" for a null part: concat("a", null, 1) gives
            // "anull1".
            sb.append(p);
        }
        return sb.toString();
    }

    /** Replaces every occurrence of a secret value with stars of the same length. */
    public static String hideValue(String source, String value) {
        // An empty value returns the source unchanged, since replacing "" would insert stars
        // between every character.
        if (source == null || isEmpty(value)) {
            return source;
        }
        char[] stars = new char[value.length()];
        Arrays.fill(stars, '*');
        // A literal, replace-all substitution: hideValue("pw=abc;", "abc") gives "pw=***;".
        return source.replace(value, new String(stars));
    }

    /** XORs the text with the key and gives the hex of the result, so a name is not logged plain. */
    public static String obfuscate(String text, byte[] key) {
        if (text == null || key == null || key.length == 0) {
            // With no key the text comes back unchanged, not hex-encoded.
            return text;
        }
        // Works on UTF-8 bytes, so a non-ASCII character adds several bytes, and the output is two
        // hex digits per byte.
        byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // The key repeats, with byte i using key[i % key.length]; & 0xff turns a negative XOR
            // result into 0..255 so %02x prints exactly two digits, e.g. 0x41 XOR 0x01 gives "40".
            sb.append(String.format(Locale.US, "%02x", (bytes[i] ^ key[i % key.length]) & 0xff));
        }
        return sb.toString();
    }

    /** Whether a network other than the home region's may be used: only on a connected network. */
    public static boolean isExtraRegionAllowed(Context ctx) {
        NetworkInfo info = getNetworkInfo(ctx);
        // False for a null context and when there is no active network.
        return info != null && info.isConnected();
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        // getSystemService can return null, and getActiveNetworkInfo returns null when no default
        // network is active, so callers must expect null.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }
}
