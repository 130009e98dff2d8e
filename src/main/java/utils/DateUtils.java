package utils;

import java.util.Calendar;

/**
 * Calendar days.
 */
public class DateUtils {

    /** The start (00:00) of today in local time. */
    public static Calendar today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
