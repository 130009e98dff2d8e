/*
 * Gathers static log entry points and small value checks. Plain, debug and warning lines go to
 * text.Log2, while trace lines go straight to android.util.Log under TAG; the optional lines are
 * gated on Log.isLoggable for that tag. Most other methods are aliases that forward to one core
 * method, so changing a core method changes every alias. The value checks treat null and a number
 * type's MAX_VALUE as unset, and they parse texts leniently, returning a default or null instead
 * of throwing. No state is kept and every method is static.
 */
package utils;

import android.util.Log;

import text.Log2;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * The app's static log (through text.Log2) together with the small value
 * checks the log lines and their callers share. Unset values are the protocol's MAX_VALUE markers.
 */
public class Logger2 {

    /**
     * The isLoggable checks are made against this tag, so the level set for it decides which
     * optional lines appear; trace lines are also written under it.
     */
    public static final String TAG = "aTws";

    // ---- logging ---------------------------------------------------------------------------

    public static boolean isDebugEnabled() {
        // True when the tag's level lets DEBUG through, that is DEBUG or VERBOSE; it gates
        // debug(msg, enabled).
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /**
     * isDebug, debugEnabled and isDebugLogging only repeat isDebugEnabled; isLogEnabled likewise
     * repeats isInfoEnabled.
     */
    public static boolean isDebug() {
        return isDebugEnabled();
    }

    public static boolean debugEnabled() {
        return isDebugEnabled();
    }

    public static boolean isDebugLogging() {
        return isDebugEnabled();
    }

    public static boolean isInfoEnabled() {
        // Android's default level for a tag is INFO, so this is true unless the tag has been set
        // to a higher level.
        return Log.isLoggable(TAG, Log.INFO);
    }

    public static boolean isLogEnabled() {
        return isInfoEnabled();
    }

    /** Extended (verbose) logging: lines that are only written when asked for. */
    public static boolean extLogEnabled() {
        // VERBOSE is Android's lowest level, so this is true only when the tag's level is VERBOSE;
        // it gates logOptionally, traceMessage, logVerbose and extLog.
        return Log.isLoggable(TAG, Log.VERBOSE);
    }

    public static boolean isExtLogEnabled() {
        return extLogEnabled();
    }

    public static boolean isExtendedLog() {
        return extLogEnabled();
    }

    public static boolean isLogAllEnabled() {
        return extLogEnabled();
    }

    /**
     * Every method of this group except logAlways passes the message and its flag unchanged to
     * log.
     */
    public static void log(String msg) {
        Log2.log(msg);
    }

    /** The flag marks a line that is written even where plain lines are filtered out. */
    public static void log(String msg, boolean always) {
        Log2.log(msg, always);
    }

    public static void logInfo(String msg) {
        log(msg);
    }

    public static void logInfo(String msg, boolean always) {
        log(msg, always);
    }

    public static void info(String msg) {
        log(msg);
    }

    public static void info(String msg, boolean always) {
        log(msg, always);
    }

    public static void notice(String msg) {
        log(msg);
    }

    public static void logMessage(String msg) {
        log(msg);
    }

    public static void logMessage(String msg, boolean always) {
        log(msg, always);
    }

    /**
     * The flag argument is not used; log always receives true.
     */
    public static void logAlways(String msg, boolean always) {
        log(msg, true);
    }

    public static void logIt(String msg, boolean always) {
        log(msg, always);
    }

    public static void logEvent(String msg, boolean always) {
        log(msg, always);
    }

    public static void logState(String msg, boolean always) {
        log(msg, always);
    }

    public static void logDetails(String msg, boolean always) {
        log(msg, always);
    }

    public static void logDetailed(String msg, boolean always) {
        log(msg, always);
    }

    /** Written only when extended logging is on or the flag asks for it. */
    public static void logOptionally(String msg, boolean enabled) {
        // For example, logOptionally("x", false) writes only when the VERBOSE check passes, and
        // with true it writes regardless; the line goes through log to text.Log2, not through
        // trace.
        if (enabled || extLogEnabled()) {
            log(msg);
        }
    }

    /**
     * There is no level check here; only the flagged overload consults isDebugEnabled.
     */
    public static void debug(String msg) {
        Log2.debug(msg);
    }

    /** The flag enables the line even when debug logging is off. */
    public static void debug(String msg, boolean enabled) {
        // For example, debug("x", false) passes the line on only if isLoggable(TAG, DEBUG) is
        // true, while debug("x", true) always passes it on.
        if (enabled || isDebugEnabled()) {
            debug(msg);
        }
    }

    public static void logDebug(String msg) {
        debug(msg);
    }

    public static void logDebug(String msg, boolean enabled) {
        debug(msg, enabled);
    }

    public static void trace(String msg) {
        // Writes at VERBOSE directly to android.util.Log, bypassing text.Log2; String.valueOf
        // turns a null message into the text "null".
        Log.v(TAG, String.valueOf(msg));
    }

    public static void traceMessage(String msg) {
        trace(msg);
    }

    public static void traceMessage(String msg, boolean enabled) {
        if (enabled || extLogEnabled()) {
            trace(msg);
        }
    }

    /**
     * This uses the same gate as traceMessage(msg, enabled).
     */
    public static void logVerbose(String msg, boolean enabled) {
        if (enabled || extLogEnabled()) {
            trace(msg);
        }
    }

    /** Extended log lines, written only when extended logging is on. */
    public static void extLog(String msg) {
        // Unlike logOptionally, there is no override flag, and the line goes to trace rather than
        // to text.Log2.
        if (extLogEnabled()) {
            trace(msg);
        }
    }

    public static void logExt(String msg) {
        extLog(msg);
    }

    public static void dump(String msg) {
        extLog(msg);
    }

    /**
     * Warnings go to text.Log2 with no level check.
     */
    public static void warning(String msg) {
        Log2.warning(msg);
    }

    /** A warning with the stack of the given throwable. */
    public static void warning(String msg, Throwable trace) {
        // The stack text follows a line break after the message; Log.getStackTraceString gives an
        // empty string for a null throwable, so warning("x", null) logs "x" and a line break.
        Log2.warning(msg + "\n" + Log.getStackTraceString(trace));
    }

    /**
     * warn, w, lw and logWarning only forward to warning; the boolean of their overloads is not
     * used.
     */
    public static void warn(String msg) {
        warning(msg);
    }

    public static void warn(String msg, boolean always) {
        warning(msg);
    }

    public static void w(String msg) {
        warning(msg);
    }

    public static void lw(String msg) {
        warning(msg);
    }

    public static void logWarning(String msg) {
        warning(msg);
    }

    public static void logWarning(String msg, boolean always) {
        warning(msg);
    }

    public static void err(String msg) {
        Log2.err(msg);
    }

    /** A null text falls back to the cause's message. */
    public static void err(String msg, Throwable cause) {
        Log2.err(msg, cause);
    }

    /** Logs the throwable under its own message. */
    public static void err(Throwable cause) {
        err(null, cause);
    }

    /**
     * As in the other boolean overloads of err, error, errorWithFlag and logError, the flag is not
     * used.
     */
    public static void err(String msg, boolean always) {
        err(msg);
    }

    /**
     * error, critical, logError, exception and the ...WithCause, ...WithStack and ...WithException
     * names forward to one of the err overloads.
     */
    public static void error(String msg) {
        err(msg);
    }

    public static void error(String msg, Throwable cause) {
        err(msg, cause);
    }

    public static void error(String msg, boolean always) {
        err(msg);
    }

    public static void errorWithFlag(String msg, boolean always) {
        err(msg);
    }

    public static void critical(String msg) {
        err(msg);
    }

    public static void logError(String msg) {
        err(msg);
    }

    public static void logError(String msg, Throwable cause) {
        err(msg, cause);
    }

    public static void logError(String msg, boolean always) {
        err(msg);
    }

    public static void exception(String msg, Throwable cause) {
        err(msg, cause);
    }

    public static void errorWithStack(String msg, Throwable cause) {
        err(msg, cause);
    }

    public static void errorWithCause(String msg, Throwable cause) {
        err(msg, cause);
    }

    public static void errWithCause(String msg, Throwable cause) {
        err(msg, cause);
    }

    public static void errWithException(String msg, Throwable cause) {
        err(msg, cause);
    }

    public static void logException(Throwable cause) {
        err(null, cause);
    }

    public static void logException(String msg, Throwable cause) {
        err(msg, cause);
    }

    public static void exception(Throwable cause) {
        err(null, cause);
    }

    public static void logStackTrace(Throwable cause) {
        // The whole stack trace becomes the error text, and no throwable is attached.
        err(Log.getStackTraceString(cause));
    }

    // ---- emptiness and text ----------------------------------------------------------------

    public static boolean isEmpty(CharSequence s) {
        // Each isEmpty overload treats null as empty; isNotEmpty, isNullOrEmpty, isEmptyList,
        // isEmptyCollection, hasItems, hasElements and isBlank below only repeat or negate them.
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

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isNotEmpty(Collection c) {
        return !isEmpty(c);
    }

    public static boolean isNotEmpty(Map m) {
        return !isEmpty(m);
    }

    public static boolean isNullOrEmpty(CharSequence s) {
        return isEmpty(s);
    }

    public static boolean isNullOrEmpty(Collection c) {
        return isEmpty(c);
    }

    public static boolean isNullOrEmpty(Map m) {
        return isEmpty(m);
    }

    /** Any other value: null or an unset number counts as empty. */
    public static boolean isNullOrEmpty(Object o) {
        // Overload resolution picks this one only when the static type matches none of the
        // CharSequence, Collection or Map overloads.
        return text.StringUtils.isEmpty(o);
    }

    public static boolean isEmptyList(Collection c) {
        return isEmpty(c);
    }

    public static boolean isEmptyCollection(Collection c) {
        return isEmpty(c);
    }

    public static boolean hasItems(Collection c) {
        return !isEmpty(c);
    }

    public static boolean hasElements(Collection c) {
        return !isEmpty(c);
    }

    public static boolean isBlank(Collection c) {
        return isEmpty(c);
    }

    public static boolean hasText(CharSequence s) {
        // Unlike isEmpty, blanks alone count as no text: "  " gives false here, while isNotEmpty
        // gives true.
        return s != null && s.toString().trim().length() > 0;
    }

    public static boolean isNull(Object o) {
        return o == null;
    }

    public static String asString(Object o) {
        // asString and toText map null to "" rather than "null"; otherwise toString is used.
        return o == null ? "" : o.toString();
    }

    public static String toText(CharSequence s) {
        return s == null ? "" : s.toString();
    }

    /** Drops control characters (line breaks included) and trims; null gives "". */
    public static String sanitize(CharSequence s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Each control character becomes a space before the trim, so "a\tb\n" becomes "a b "
            // and then "a b".
            sb.append(Character.isISOControl(c) ? ' ' : c);
        }
        return sb.toString().trim();
    }

    public static String join(Collection items, String separator) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (Iterator it = items.iterator(); it.hasNext(); ) {
                sb.append(it.next());
                // The separator is added only when another item follows, so [1, 2, 3] with "-"
                // gives "1-2-3"; null items print as "null" and a null collection gives "".
                if (it.hasNext()) {
                    sb.append(separator);
                }
            }
        }
        return sb.toString();
    }

    /** The id of a message made of several items: their texts joined by the separator. */
    public static String buildMessageId(Collection items, String separator) {
        return join(items, separator);
    }

    public static boolean contains(String s, String part) {
        // Null on either side gives false; an empty part is found in any non-null text.
        return s != null && part != null && s.contains(part);
    }

    /** True when the key begins with the other key, so it stays anchored next to it. */
    public static boolean isAnchored(String key, String other) {
        // For example, isAnchored("AAPL.OPT", "AAPL") is true; an empty other key gives false,
        // even though startsWith would accept it.
        return key != null && other != null && !other.isEmpty() && key.startsWith(other);
    }

    /** Drops the "#fragment" part of a URL; a change is logged to the given logger. */
    public static String stripUrl(String url, text.Logger logger) {
        if (url == null) {
            return null;
        }
        // Everything from the first '#' onward is dropped, so "page#top" gives "page"; nothing is
        // logged when there is no fragment or no logger.
        int idx = url.indexOf('#');
        if (idx < 0) {
            return url;
        }
        String stripped = url.substring(0, idx);
        if (logger != null) {
            logger.log("stripUrl: " + url + " -> " + stripped);
        }
        return stripped;
    }

    /** URLs match when equal after dropping their fragments and a trailing slash. */
    public static boolean urlsMatch(String a, String b) {
        if (a == null || b == null) {
            // Two nulls match; a null and a non-null do not.
            return a == b;
        }
        return trimUrl(a).equals(trimUrl(b));
    }

    private static String trimUrl(String url) {
        String s = stripUrl(url, null);
        // Only one trailing slash goes, and it goes after the fragment, so "a/b/#x" matches "a/b"
        // but "a/b//" does not.
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    // ---- equality --------------------------------------------------------------------------

    public static boolean areEqual(Object a, Object b) {
        // Each method from here through matchesText is Objects.equals: two nulls are equal, and a
        // null never equals a non-null.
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

    public static boolean safeEquals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsSafe(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsNullSafe(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsValue(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsString(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean equalStrings(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean stringsEqual(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean textEquals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean sameText(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean matches(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean matchesText(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        // a.equalsIgnoreCase(null) is false, so a null matches only a null.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** File names are the same when equal, ignoring case. */
    public static boolean isSameName(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    /** User names are compared without case and surrounding blanks. */
    public static boolean isSameUser(String a, String b) {
        // For example, " Bob " and "bob" are the same user; trimming applies only when both are
        // non-null.
        return a == null || b == null ? a == b : a.trim().equalsIgnoreCase(b.trim());
    }

    public static boolean equalsAny(Object value, Object... candidates) {
        // With no candidates the loop does not run and the result is false; a null value matches a
        // null candidate.
        for (Object c : candidates) {
            if (Objects.equals(value, c)) {
                return true;
            }
        }
        return false;
    }

    // ---- numbers and flags -----------------------------------------------------------------

    public static boolean isUnset(int v) {
        // Integer.MAX_VALUE is the int unset marker; the long and double overloads use their own
        // type's maximum.
        return v == Integer.MAX_VALUE;
    }

    public static boolean isUnset(long v) {
        return v == Long.MAX_VALUE;
    }

    public static boolean isUnset(double v) {
        return v == Double.MAX_VALUE;
    }

    /** Null, or a number holding its type's MAX_VALUE marker. */
    public static boolean isUnset(Object v) {
        if (v == null) {
            return true;
        }
        if (v instanceof Double || v instanceof Float) {
            // A Float at Float.MAX_VALUE widens to about 3.4e38 and fails the double test, so the
            // float test catches it; a Double that narrows to Float.MAX_VALUE also counts as
            // unset.
            return ((Number) v).doubleValue() == Double.MAX_VALUE || ((Number) v).floatValue() == Float.MAX_VALUE;
        }
        if (v instanceof Long) {
            return (Long) v == Long.MAX_VALUE;
        }
        if (v instanceof Number) {
            // Long is handled above because its marker is Long.MAX_VALUE; Integer, Short and other
            // Number types are compared through longValue with Integer.MAX_VALUE.
            return ((Number) v).longValue() == Integer.MAX_VALUE;
        }
        // Non-number objects, texts included, are never unset.
        return false;
    }

    public static boolean isUndefined(Object v) {
        return isUnset(v);
    }

    public static boolean isUnsetPrice(Double v) {
        return isUnset(v);
    }

    public static boolean isUnsetValue(Double v) {
        return isUnset(v);
    }

    public static boolean isUnsetTime(long millis) {
        // Times also count as unset at zero or below, so 0, -1 and Long.MAX_VALUE all give true.
        return millis == Long.MAX_VALUE || millis <= 0;
    }

    public static boolean isNotSet(Double v) {
        return isUnset(v);
    }

    public static boolean isSet(Double v) {
        return !isUnset(v);
    }

    public static boolean isMissing(Double v) {
        return isUnset(v);
    }

    /** Null, NaN, infinite or the unset marker. */
    public static boolean isInvalid(Double v) {
        // Null is tested first because the later tests unbox v. Unlike isUnset, NaN and infinities
        // count as invalid here.
        return v == null || v.isNaN() || v.isInfinite() || v == Double.MAX_VALUE;
    }

    /** The unset marker of a long value (Long.MAX_VALUE). */
    public static boolean isInvalid(long v) {
        return v == Long.MAX_VALUE;
    }

    public static boolean isInvalidNumber(Double v) {
        return isInvalid(v);
    }

    public static boolean isValid(Double v) {
        return !isInvalid(v);
    }

    public static boolean isValidNumber(Double v) {
        return !isInvalid(v);
    }

    public static boolean isNullOrNaN(Double v) {
        return v == null || v.isNaN();
    }

    /**
     * Both null and the MAX_VALUE marker read as no value.
     */
    public static boolean isNullDouble(Double v) {
        return v == null || v == Double.MAX_VALUE;
    }

    public static boolean isNullInteger(Integer v) {
        return v == null || v == Integer.MAX_VALUE;
    }

    /** Ids are unset when null or Long.MAX_VALUE. */
    public static boolean isUnsetId(Long id) {
        return id == null || id == Long.MAX_VALUE;
    }

    public static boolean isValidId(Integer id) {
        // Valid ids are positive and not the marker, so 0, -5, null and Integer.MAX_VALUE all
        // fail.
        return id != null && id > 0 && id != Integer.MAX_VALUE;
    }

    public static boolean isValidId(Long id) {
        return id != null && id > 0 && id != Long.MAX_VALUE;
    }

    /** No number: null or NaN. */
    public static boolean isEmpty(Double d) {
        // Unlike isUnset, Double.MAX_VALUE is not empty here.
        return d == null || d.isNaN();
    }

    public static boolean isZero(Number v) {
        // Null counts as zero, and -0.0 does too, since -0.0 == 0 in double comparison.
        return v == null || v.doubleValue() == 0;
    }

    public static boolean isNullOrZero(Number v) {
        return v == null || v.doubleValue() == 0;
    }

    public static boolean isNotPositive(Number v) {
        // Null counts as not positive.
        return v == null || v.doubleValue() <= 0;
    }

    /**
     * valueOrDefault, orDefault, intOrDefault and longOrDefault use the default only for null; a
     * marker such as Integer.MAX_VALUE is passed through.
     */
    public static <T> T valueOrDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    /** The flag, or the default when it is null, as a plain boolean (valueOrDefault of a Boolean). */
    public static boolean valueOrDefault(Boolean value, boolean defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static <T> T orDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static int intOrDefault(Integer value, int defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static long longOrDefault(Long value, long defaultValue) {
        return value != null ? value : defaultValue;
    }

    /** A number's double value or the parsed text; null when there is none. */
    public static Double toDouble(Object value) {
        if (value instanceof Number) {
            // For example, Integer 3 gives 3.0, the text "1,250" gives 1250.0 through
            // parseQuantity, and "abc" gives null.
            return ((Number) value).doubleValue();
        }
        return value == null ? null : parseQuantity(value.toString());
    }

    public static double toDouble(Double value, double defaultValue) {
        return value != null ? value : defaultValue;
    }

    /** A number's int value or the parsed text; the default when absent or not a number. */
    public static int toInt(Object value, int defaultValue) {
        if (value instanceof Number) {
            // intValue truncates, so a Double 2.9 gives 2, and a Long beyond int range keeps only
            // its low 32 bits.
            return ((Number) value).intValue();
        }
        return value == null ? defaultValue : parseInt(value.toString(), defaultValue);
    }

    public static int parseInt(Object value, int defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value == null) {
            return defaultValue;
        }
        try {
            // The text is trimmed, so " 42 " gives 42; Integer.parseInt takes only an optional
            // sign and digits, so "1,000", "2.5", "" and "3000000000" give the default.
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int parseIntOrDefault(Object value, int defaultValue) {
        return parseInt(value, defaultValue);
    }

    /** The quantity in a text, which may carry thousands separators; null when there is none. */
    public static Double parseQuantity(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Only commas are removed before Double.valueOf: "1,234.5" gives 1234.5, "1.234,5"
            // gives 1.2345, and "" or "n/a" give null.
            return Double.valueOf(value.replace(",", "").trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A quantity already held as a number is itself. */
    public static Double parseQuantity(Double value) {
        return value;
    }

    /** A Boolean is itself; a text is true for "true", "1" or "Y"; null gives the default. */
    public static boolean toBoolean(Object value, boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value == null) {
            return defaultValue;
        }
        String s = value.toString().trim();
        // The default applies only to null, so "TRUE", " 1 " and "y" give true, while "yes", "0"
        // and "" give false.
        return "true".equalsIgnoreCase(s) || "1".equals(s) || "y".equalsIgnoreCase(s);
    }

    public static boolean booleanOrDefault(Object value, boolean defaultValue) {
        // The methods from here to the end only forward to toBoolean.
        return toBoolean(value, defaultValue);
    }

    public static boolean booleanValue(Object value, boolean defaultValue) {
        return toBoolean(value, defaultValue);
    }

    public static boolean booleanOr(Object value, boolean defaultValue) {
        return toBoolean(value, defaultValue);
    }

    public static boolean isTrue(Object value, boolean defaultValue) {
        return toBoolean(value, defaultValue);
    }

    public static boolean getBoolean(Object value, boolean defaultValue) {
        return toBoolean(value, defaultValue);
    }

    public static boolean isEnabled(Object value, boolean defaultValue) {
        return toBoolean(value, defaultValue);
    }
}
