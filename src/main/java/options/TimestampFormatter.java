package options;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import utils.DateUtils2;

/** Shows the time of a market data snapshot. */
public class TimestampFormatter {
    /** Shown while a snapshot is being taken. */
    public static final String PENDING_TEXT = "...";

    /**
     * The snapshot time in the given format. The time comes as epoch milliseconds or in the
     * yyyyMMdd-HH:mm:ss form; anything else is shown as it came.
     */
    public static String format(String timestamp, SimpleDateFormat format) {
        if (timestamp == null) {
            return null;
        }
        String text = timestamp.trim();
        try {
            return format.format(new Date(Long.parseLong(text)));
        } catch (NumberFormatException e) {
            try {
                return format.format(DateUtils2.parseTimestamp(text));
            } catch (ParseException e2) {
                return timestamp;
            }
        }
    }
}
