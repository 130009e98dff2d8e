package app.study;

import java.util.TimeZone;

/**
 * A span of chart time, from start to end in milliseconds, read in a time zone (null: the zone
 * of the device).
 */
public class TimeRange {
    public final long start;
    public final long end;
    public final TimeZone timeZone;

    public TimeRange(long start, long end, TimeZone timeZone) {
        this.start = Math.min(start, end);
        this.end = Math.max(start, end);
        this.timeZone = timeZone;
    }
}
