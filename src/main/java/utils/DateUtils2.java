/*
 * Holds shared date and time formats and helpers. A static initializer records the default zone's
 * whole-hour raw offset and builds the fixed-pattern formats once, at class load. Three app-locale
 * formats are built lazily under the class lock on first request. The remaining helpers either
 * format through the shared timestamp pattern or assemble digits by hand from a Calendar,
 * zero-padding each field with NumberUtils.padWithZeros.
 */
package utils;

import atws.shared.activity.login.LanguageManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class DateUtils2 {

    // time offset in hours
    public static final int timeZoneOffset;

    public static final SimpleDateFormat timestampFormat;
    public static final DateFormat dateTimeFormat;
    public static final DateFormat monthDayFormat;
    public static final DateFormat timeFormat;
    public static final DateFormat englishTimeFormat;
    public static final DateFormat shortDateFormat;
    public static final DateFormat compactDateFormat;
    public static final DateFormat dayMonthYearFormat;
    public static final DateFormat dayMonthTimeFormat;
    public static final DateFormat monthFormat;
    public static final DateFormat dayFormat;
    public static final DateFormat yearFormat;

    public static SimpleDateFormat localTimeFormat;
    public static SimpleDateFormat timeZoneFormat;
    public static SimpleDateFormat mediumDateFormat;

    static {
        Calendar now = Calendar.getInstance();
        TimeZone timeZone = now.getTimeZone();
        // getRawOffset is in milliseconds and ignores daylight saving; integer division truncates
        // toward zero, so a +5:30 zone gives 5 and a -3:30 zone gives -3.
        timeZoneOffset = timeZone.getRawOffset() / 3600000;
        timestampFormat = createTimestampFormat();
        // Formats built without an explicit Locale use the default locale as it stands at class
        // load.
        dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        monthDayFormat = new SimpleDateFormat("MMM dd");
        timeFormat = new SimpleDateFormat("HH:mm:ss");
        englishTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        shortDateFormat = new SimpleDateFormat("M/d/yy");
        compactDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        dayMonthYearFormat = new SimpleDateFormat("dd MMM yy");
        dayMonthTimeFormat = new SimpleDateFormat("dd MMM HH:mm");
        monthFormat = new SimpleDateFormat("MMM");
        dayFormat = new SimpleDateFormat("dd");
        yearFormat = new SimpleDateFormat("yyyy");
    }

    // The same formats under the names the Kotlin screens use.
    public static final DateFormat SHORT_DATE_FORMAT = shortDateFormat;
    /**
     * These aliases are initialized after the static block, in textual order, so they refer to the
     * formats already built there.
     */
    public static final DateFormat DATE_FORMAT = dayMonthYearFormat;
    public static final DateFormat TIME_FORMAT = timeFormat;
    public static final DateFormat COMPACT_DATE_FORMAT = compactDateFormat;

    public static int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public static SimpleDateFormat createTimestampFormat() {
        // A new instance on each call; the shared timestampFormat is built from this same pattern.
        return new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.ENGLISH);
    }

    public static String formatTimestampMillis(Long timestamp) {
        // format(Object) accepts a Long as epoch milliseconds; a null timestamp is neither a Date
        // nor a Number, so it throws IllegalArgumentException.
        return timestampFormat.format(timestamp);
    }

    public static String formatTimestamp(Date date) {
        return timestampFormat.format(date);
    }

    public static String appendTimestamp(String head, String tail) {
        // Takes the current time in the default zone; the result is head, then 14 digits
        // yyyyMMddHHmmss, then tail, which is why the buffer reserves 14 extra characters.
        Calendar cal = Calendar.getInstance();
        StringBuffer buffer = new StringBuffer(head.length() + tail.length() + 14);
        buffer.append(head).append(cal.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, hence the +1.
        buffer.append(NumberUtils.padWithZeros(cal.get(Calendar.MONTH) + 1, 2));
        buffer.append(NumberUtils.padWithZeros(cal.get(Calendar.DAY_OF_MONTH), 2));
        buffer.append(NumberUtils.padWithZeros(cal.get(Calendar.HOUR_OF_DAY), 2));
        buffer.append(NumberUtils.padWithZeros(cal.get(Calendar.MINUTE), 2));
        buffer.append(NumberUtils.padWithZeros(cal.get(Calendar.SECOND), 2));
        buffer.append(tail);
        return buffer.toString();
    }

    public static String formatDateTime(long date) {
        return dateTimeFormat.format(new Date(date));
    }

    public static SimpleDateFormat createTimeFormat() {
        return new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
    }

    public static SimpleDateFormat createMillisTimeFormat() {
        return new SimpleDateFormat("HH:mm:ss:SSS", Locale.ENGLISH);
    }

    /**
     * Overwrites the caller's Calendar time, and that Calendar's time zone decides the fields; the
     * output looks like yyMMdd HH:mm:ss.
     */
    public static String formatCompactDateTime(long date, Calendar cal) {
        cal.setTimeInMillis(date);
        StringBuilder buffer = new StringBuilder(20);

        String year = NumberUtils.padWithZeros(cal.get(Calendar.YEAR), 2);
        // Keeps only the last two characters of the padded year, so a four-digit year keeps its
        // final two digits, and a year below 10 is padded to two digits and kept whole.
        buffer.append(year, year.length() > 2 ? year.length() - 2 : 0, year.length());
        buffer.append(NumberUtils.padWithZeros(cal.get(Calendar.MONTH) + 1, 2));
        buffer.append(NumberUtils.padWithZeros(cal.get(Calendar.DAY_OF_MONTH), 2));
        buffer.append(' ');
        appendTime(cal, buffer, false);
        return buffer.toString();
    }

    /**
     * Milliseconds also follow a colon and are padded to three digits, so 9:05:02 and 45 ms gives
     * 09:05:02:045.
     */
    public static void appendTime(Calendar cal, StringBuilder buffer, boolean withMilliseconds) {
        buffer.append(NumberUtils.padWithZeros(cal.get(Calendar.HOUR_OF_DAY), 2));
        buffer.append(':');
        buffer.append(NumberUtils.padWithZeros(cal.get(Calendar.MINUTE), 2));
        buffer.append(':');
        buffer.append(NumberUtils.padWithZeros(cal.get(Calendar.SECOND), 2));
        if (withMilliseconds) {
            buffer.append(':');
            buffer.append(NumberUtils.padWithZeros(cal.get(Calendar.MILLISECOND), 3));
        }
    }

    public static String formatTimeWithMillis(long timestamp, Calendar cal) {
        cal.setTimeInMillis(timestamp);
        StringBuilder buffer = new StringBuilder();
        appendTime(cal, buffer, true);
        return buffer.toString();
    }

    /**
     * Built once from the app locale on first call; a later change of app locale does not rebuild
     * it.
     */
    public static synchronized SimpleDateFormat getLocalTimeFormat() {
        if (localTimeFormat == null) {
            localTimeFormat = new SimpleDateFormat("HH:mm:ss", LanguageManager.getAppLocale());
        }
        return localTimeFormat;
    }

    public static synchronized SimpleDateFormat getTimeZoneFormat() {
        if (timeZoneFormat == null) {
            timeZoneFormat = new SimpleDateFormat("HH:mm:ss z", LanguageManager.getAppLocale());
        }
        return timeZoneFormat;
    }

    public static synchronized SimpleDateFormat getMediumDateFormat() {
        if (mediumDateFormat == null) {
            mediumDateFormat = new SimpleDateFormat("MMM dd, yyyy", LanguageManager.getAppLocale());
        }
        return mediumDateFormat;
    }

    public static Date parseTimestamp(String str) throws ParseException {
        // Throws ParseException when the start of str does not match yyyyMMdd-HH:mm:ss; text after
        // the match is ignored.
        return timestampFormat.parse(str);
    }
}
