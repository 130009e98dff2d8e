package app.study;

import java.util.TimeZone;

/**
 * Builds the time spans of chart painters.
 */
public final class TimeRangeFactory {

    private TimeRangeFactory() {
    }

    /** The span between the two times, whichever comes first. */
    public static TimeRange create(long start, long end, TimeZone timeZone) {
        return new TimeRange(start, end, timeZone);
    }
}
