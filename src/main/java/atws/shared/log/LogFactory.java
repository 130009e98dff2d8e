package atws.shared.log;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import app.navigation.NavigationHub;

/**
 * Creates the log files of the log system: the main log and the optional (extended) log, each one file in the
 * app's private storage that is appended to across runs.
 */
public final class LogFactory {
    public static final String MAIN_LOG = "aTws_main.log";
    public static final String OPTIONAL_LOG = "aTws_ext.log";

    private LogFactory() {
    }

    public static FileLog createMainLog() {
        return new PlainFileLog(MAIN_LOG);
    }

    public static FileLog createOptionalLog() {
        return new PlainFileLog(OPTIONAL_LOG);
    }

    /** Month, day and time to the millisecond, e.g. "03-14 09:26:53.589". */
    public static String formatTimestamp(long time, Calendar calendar) {
        calendar.setTimeInMillis(time);
        return String.format(Locale.US, "%02d-%02d %02d:%02d:%02d.%03d", calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND));
    }

    /** The full path of a log file in the app's files folder. */
    public static String filePath(String fileName) {
        File dir = NavigationHub.getPortfolioIntents().getApplication().getApplicationContext().getFilesDir();
        return new File(dir, fileName).getAbsolutePath();
    }

    /** A log in one file under a fixed name. */
    public static class PlainFileLog extends FileLog {
        public PlainFileLog(String fileName) {
            super(fileName);
        }

        @Override
        public String formatTimestamp(long time, Calendar calendar) {
            return LogFactory.formatTimestamp(time, calendar);
        }

        @Override
        public String getCurrentFileName() {
            return filePath(getFileName());
        }
    }
}
