/*
 * Parses fixed-layout UTC timestamps digit by digit, converts them to the device's default zone
 * and prints them as zero-padded clock times or as month, day and time. It also turns millisecond
 * durations into one localized largest-unit string and splits milliseconds into hours and minutes.
 * The Calendar passed in is reused and changed in place: parseUtc switches it to GMT, and
 * toLocalCalendar then switches it to the default zone.
 */
package utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import atws.shared.activity.login.LanguageManager;

public abstract class DateTimeUtils {

    public static final TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");
    /**
     * Captured once when the class loads, so later changes to the JVM default zone are not seen
     * here.
     */
    public static final TimeZone DEFAULT_ZONE = TimeZone.getDefault();

    public static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("EEE. MMM d");

    /**
     * Pads values below 10 with one leading zero (7 becomes "07", 12 stays "12"), and the flag
     * appends a ':' separator.
     */
    public static void appendTime(int val, StringBuffer out, boolean needSemicolon) {
        if (val < 10) {
            out.append("0");
        }
        out.append(val);
        if (needSemicolon) {
            out.append(":");
        }
    }

    /**
     * Picks the largest whole unit that is at least 1, truncating. For example, 90,000,000 ms
     * gives toDays 1, so the days string with 1. 5,400,000 ms gives 0 days and then 1 hour.
     * Durations under 1000 ms, and negative ones, return null. The _en string ids are used only
     * when the app language is exactly "en".
     */
    public static String formatDuration(long duration) {        
        boolean english = LanguageManager.getAppLanguage().equals("en");
        String res = null;
        
        long left;
        left = TimeUnit.MILLISECONDS.toDays(duration);
        
        if (left > 0) {
            res = app.resources2.ResourceStrings.formatString(english ? resources.StringIds.duration_days_en : resources.StringIds.duration_days, left);
            
            return res;
        }
        
        left = TimeUnit.MILLISECONDS.toHours(duration);
        if (left > 0) {
            res = app.resources2.ResourceStrings.formatString(english ? resources.StringIds.duration_hours_en : resources.StringIds.duration_hours, left);
            
            return res;
        }
        
        left = TimeUnit.MILLISECONDS.toMinutes(duration);
        if (left > 0) {
            res = app.resources2.ResourceStrings.formatString(english ? resources.StringIds.duration_minutes_en : resources.StringIds.duration_minutes, left);
            
            return res;
        }
        
        left = TimeUnit.MILLISECONDS.toSeconds(duration);
        if (left > 0) {
            res = app.resources2.ResourceStrings.formatString(english ? resources.StringIds.duration_seconds_en : resources.StringIds.duration_seconds, left);
            
            return res;
        }
        
        return res;
    }
    
    public static int digitAt(String date, int pos) {
        // Character.digit yields -1 for a non-digit character, which silently skews the sums in
        // parseUtc. A position past the string's end throws StringIndexOutOfBoundsException.
        return Character.digit(date.charAt(pos), 10);
    }

    public static int hoursOf(long ms) {
        // Whole hours, truncated, with negatives clamped to 0. For example, 5,400,000 ms gives 1.
        return Math.max(0, (int)(ms / 3600000L));
    }

    public static int minutesOf(long ms) {
        // Minutes within the hour. For example, 5,400,000 ms is 5400 s, 5400 % 3600 is 1800, and
        // 1800 / 60 is 30. Negatives are clamped to 0.
        return Math.max(0, (int)(ms / 1000L) % 3600 / 60);
    }

    /**
     * Парсим время в UTC.
     */
    public static Date parseUtcDate(String date) {
        // Uses a fresh Calendar on each call, so callers share no state.
        return parseUtc(date, Calendar.getInstance());
    }

    /**
     * Expects at least 17 characters: year in 0-3, month in 4-5, day in 6-7, hours in 9-10,
     * minutes in 12-13 and seconds in 15-16. Positions 8, 11 and 14 are separators and are never
     * read.
     */
    public static Date parseUtc(String date, Calendar cal) {
        // парсим время и переводим в Date
        cal.setTimeZone(GMT_ZONE);
        int year = digitAt(date, 0) * 1000 + digitAt(date, 1) * 100 + digitAt(date, 2) * 10 + digitAt(date, 3);
        int month = digitAt(date, 4) * 10 + digitAt(date, 5);
        int day = digitAt(date, 6) * 10 + digitAt(date, 7);
        int hours = digitAt(date, 9) * 10 + digitAt(date, 10);
        int min = digitAt(date, 12) * 10 + digitAt(date, 13);
        int sec = digitAt(date, 15) * 10 + digitAt(date, 16);

        // A default Calendar is lenient, so an out-of-range field such as month 13 rolls over into
        // the next year instead of failing.
        cal.set(Calendar.YEAR, year);
        // Calendar months are zero-based, so "01" becomes 0.
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, sec);
        // Clears the milliseconds left over from the calendar's current time, so equal inputs give
        // equal Dates.
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    public static Calendar toLocalCalendar(String date, Calendar cal) {
        // Reads the instant in GMT, then puts the same instant back under the default zone so that
        // get() returns local fields. The passed calendar is changed and returned.
        Date utc = parseUtc(date, cal);
        cal.setTimeZone(DEFAULT_ZONE);
        cal.setTime(utc);
        return cal;
    }

    /**
     * Formats a UTC time given as YYYYMMDD-hh:mm:ss as hh:mm:ss in the local time zone.
     */
    public static String formatTime(String date, Calendar cal) {
        Calendar calendar = toLocalCalendar(date, cal);

        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);

        StringBuffer buff = new StringBuffer();
        appendTime(hours, buff, true);
        appendTime(min, buff, true);
        appendTime(sec, buff, false);

        return buff.toString();
    }

    public static String formatDateTime(String date, Calendar cal) {
        Calendar calendar = toLocalCalendar(date, cal);
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);
        StringBuffer buff = new StringBuffer();
        Locale locale = LanguageManager.getAppLocale();
        // cal is the same object that toLocalCalendar returned, so the month name (short form, in
        // the app locale) and the day are local values.
        buff.append(cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale)).append(" ").append(cal.get(Calendar.DAY_OF_MONTH)).append(" ");

        appendTime(hours, buff, true);
        appendTime(min, buff, true);
        appendTime(sec, buff, false);

        return buff.toString();
    }
}
