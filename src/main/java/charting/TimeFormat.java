package charting;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** How a chart's time axis labels a point: the time of day, the day, or the month. */
public enum TimeFormat {
    INTRADAY("HH:mm"),
    DAILY("d MMM"),
    MONTHLY("MMM yy");

    private final String m_pattern;

    TimeFormat(String pattern) {
        m_pattern = pattern;
    }

    /** The label of the calendar's time, in its time zone. */
    public String format(Calendar cal) {
        SimpleDateFormat format = new SimpleDateFormat(m_pattern, Locale.getDefault());
        format.setTimeZone(cal.getTimeZone());
        return format.format(cal.getTime());
    }
}
