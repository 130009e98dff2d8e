/*
 * Most methods forward unchanged to the method of the same name in text.StringUtils. The rest
 * build their texts here, all static and with no shared state. strip chains the local steps: it
 * trims, runs normalizeNumber, then drops commas.
 */
package utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Locale;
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

    public static boolean isNullOrEmpty(CharSequence s) {
        return text.StringUtils.isNullOrEmpty(s);
    }

    public static boolean isNullOrEmpty(Collection c) {
        return text.StringUtils.isNullOrEmpty(c);
    }

    public static boolean isNullOrEmpty(Object s) {
        return text.StringUtils.isNullOrEmpty(s);
    }

    public static boolean isBlank(CharSequence s) {
        return text.StringUtils.isBlank(s);
    }

    public static boolean hasText(CharSequence s) {
        return text.StringUtils.hasText(s);
    }

    public static String nullToEmpty(String s) {
        return text.StringUtils.nullToEmpty(s);
    }

    public static boolean areEqual(Object a, Object b) {
        return text.StringUtils.areEqual(a, b);
    }

    public static boolean equals(Object a, Object b) {
        return text.StringUtils.equals(a, b);
    }

    public static boolean equal(Object a, Object b) {
        return text.StringUtils.equal(a, b);
    }

    public static StringList split(String s, String separator) {
        return text.StringUtils.split(s, separator);
    }

    public static StringList split(String s, String separator, boolean skipEmpty) {
        return text.StringUtils.split(s, separator, skipEmpty);
    }

    public static String concat(Object... parts) {
        return text.StringUtils.concat(parts);
    }

    public static String hideValue(String source, String value) {
        return text.StringUtils.hideValue(source, value);
    }

    /** The prefix followed by the value's text. */
    public static String concatValue(String prefix, Object value) {
        // String concatenation writes a null prefix or value as "null", so concatValue("id=",
        // null) gives "id=null".
        return prefix + value;
    }

    /** The parts' texts separated by single spaces. */
    public static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object p : parts) {
            // A space goes before a part only when something has already been written, so a part
            // with empty text adds no separator: join("", "a") gives "a", join("a", 1, null) gives
            // "a 1 null", and no parts give "".
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(p);
        }
        return sb.toString();
    }

    /** The prefix followed by the list's items separated by ", "; an empty list gives the prefix. */
    public static String joinWithPrefix(String prefix, Collection items) {
        // A null prefix makes this constructor throw NullPointerException. A null collection, like
        // an empty one, gives the prefix alone. For example joinWithPrefix("Ids: ", [3, 5]) gives
        // "Ids: 3, 5".
        StringBuilder sb = new StringBuilder(prefix);
        if (items != null) {
            boolean first = true;
            for (Object item : items) {
                if (!first) {
                    sb.append(", ");
                }
                sb.append(item);
                first = false;
            }
        }
        return sb.toString();
    }

    public static StringList splitToStringList(String s, String separator) {
        // Same result as the two-argument split, so empty pieces are handled as
        // text.StringUtils.split handles them.
        return split(s, separator);
    }

    /** Stars in place of all but the last two characters, for log lines; null stays null. */
    public static String mask(String s) {
        if (s == null) {
            return null;
        }
        // At most half the text stays visible: "abcdef" keeps 2 and gives "****ef", "abc" keeps 1
        // and gives "**c", "a" keeps 0 and gives "*", and "" gives "".
        int keep = Math.min(2, s.length() / 2);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length() - keep; i++) {
            sb.append('*');
        }
        return sb.append(s.substring(s.length() - keep)).toString();
    }

    /** A one-way, file-name-safe form of a text: the hex of its SHA-256. */
    public static String encrypt(String s) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.StringUtils.notNull(s).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // SHA-256 gives 32 bytes, so the result is always 64 lowercase hex digits. Masking
                // with 0xff turns a signed byte such as -1 into 255, which prints as "ff".
                // Locale.US keeps the digits ASCII.
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is an algorithm every Java platform must provide, so the checked exception
            // is rethrown unchecked instead of being declared.
            throw new IllegalStateException(e);
        }
    }

    /** Emphasized label text: upper case. */
    public static String emphasize(String s) {
        // Upper-casing in the default locale follows its rules, so in a Turkish locale "i" becomes
        // a dotted capital I.
        return s == null ? null : s.toUpperCase(Locale.getDefault());
    }

    /** Button captions show in upper case. */
    public static String formatButtonText(String s) {
        return s == null ? null : s.toUpperCase(Locale.getDefault());
    }

    /** Drops blanks (also no-break spaces) and turns a typographic minus into '-'. */
    public static String normalizeNumber(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("\u00a0", "").replace("\u202f", "").replace(" ", "").replace('\u2212', '-');
    }

    /** The text without surrounding blanks and grouping separators; null gives "". */
    public static String strip(String s) {
        // Trim runs first, then normalizeNumber, then every comma is removed: "  1,234.5 " gives
        // "1234.5", and "1,5" gives "15".
        return s == null ? "" : normalizeNumber(s.trim()).replace(",", "");
    }}
