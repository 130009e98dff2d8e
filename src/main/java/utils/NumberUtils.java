package utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Number parsing and formatting in the app's fixed number locale (US separators: "1,234.5").
 * Parsers give null for text that holds no number.
 */
public class NumberUtils {

    public static final Locale LOCALE = Locale.US;
    public static final Locale FORMAT_LOCALE = Locale.US;

    /** "#,##0.##########": grouped, up to ten fraction digits, no trailing zeros. */
    public static DecimalFormat createFormat() {
        return createFormat("#,##0.##########");
    }

    public static DecimalFormat createFormat(String pattern) {
        DecimalFormat format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(LOCALE));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format;
    }

    /** Like createFormat, without grouping: 1234.5 gives "1234.5". */
    public static DecimalFormat createDefaultFormat() {
        return createFormat("0.##########");
    }

    public static DecimalFormat createDecimalFormat() {
        return createFormat();
    }

    public static DecimalFormat decimalFormat() {
        return createFormat();
    }

    public static DecimalFormat getDecimalFormat() {
        return createFormat();
    }

    public static DecimalFormat getDecimalFormat(String mask) {
        return createFormat(mask);
    }

    public static NumberFormat getNumberFormat() {
        return NumberFormat.getNumberInstance(LOCALE);
    }

    public static String format(double value) {
        return createFormat().format(value);
    }

    /** Null gives "". */
    public static String format(Double value) {
        return value == null ? "" : format(value.doubleValue());
    }

    /** Grouped, with exactly the given number of fraction digits: (1234.5, 2) gives "1,234.50". */
    public static String format(double value, int decimals) {
        DecimalFormat format = createFormat();
        format.setMinimumFractionDigits(decimals);
        format.setMaximumFractionDigits(decimals);
        return format.format(value);
    }

    public static String format(Double value, int decimals) {
        return value == null ? "" : format(value.doubleValue(), decimals);
    }

    public static String format(double value, NumberFormat format) {
        return format.format(value);
    }

    public static String formatValue(Double value) {
        return format(value);
    }

    /** The formatted number, or the given text when there is no valid number. */
    public static String formatNumber(Double value, String noValue) {
        return value == null || value.isNaN() || value == Double.MAX_VALUE ? noValue : format(value.doubleValue());
    }

    public static String toString(double value, int decimals) {
        return format(value, decimals);
    }

    /** The formatted number, or null when there is no valid number. */
    public static String toDisplayString(Double value) {
        return formatNumber(value, null);
    }

    /** Left-pads the number with zeros to the given width: (7, 2) gives "07". */
    public static String padWithZeros(int value, int width) {
        StringBuilder sb = new StringBuilder(Integer.toString(value));
        while (sb.length() < width) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    public static String zeroPad(int value, int width) {
        return padWithZeros(value, width);
    }

    /** Rounds half up to a whole number. */
    public static double round(double value) {
        return Math.floor(value + 0.5);
    }

    /** Reads a number that may carry grouping separators ("1,234.5"); null for no number. */
    public static Double parseNumber(String text) {
        if (text == null) {
            return null;
        }
        String s = text.replace(",", "").trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Double parseDouble(String text) {
        return parseNumber(text);
    }

    public static Double parseDoubleOrNull(String text) {
        return parseNumber(text);
    }

    public static Double toDouble(String text) {
        return parseNumber(text);
    }

    /** The whole number in a text; 0 when there is none. */
    public static long parseLong(String text) {
        Long value = toLong(text);
        return value == null ? 0 : value;
    }

    /** A number's long value or the parsed text; null when there is none. */
    public static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null) {
            return null;
        }
        try {
            return Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
