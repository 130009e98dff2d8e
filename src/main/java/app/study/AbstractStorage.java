package app.study;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A point in chart time (the start of a chart's data), in milliseconds, which the chart requests
 * write in the FIX form "yyyyMMdd-HH:mm:ss" (UTC).
 */
public class AbstractStorage {

    private final long m_time;

    public AbstractStorage(long time) {
        m_time = time;
    }

    public long getTimeValue() {
        return m_time;
    }

    public String getFixDateStr() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(m_time));
    }

    @Override
    public String toString() {
        return getFixDateStr();
    }
}
