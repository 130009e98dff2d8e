/*
 * Static facade over a swappable Logger. Every log, debug, warning and err call goes through
 * getLogger, which returns the core logger installed by setCoreLogger, or the logcat-backed
 * LogcatLogger until one is set or after it is set back to null. The aliases error, logError,
 * logException and logStackTrace all end in err. The extended logger is held separately for
 * callers of getExtendedLogger.
 */
package text;

import android.util.Log;

/**
 * The app-wide log. Lines go to the core logger once the log system installs one
 * (setCoreLogger), and to android.util.Log until then.
 */
public class Log2 {

    public static final String TAG = "aTws";

    private static final Logger LOGCAT = new LogcatLogger();
    /**
     * Volatile, so a logger installed on one thread is seen by the others without locking.
     */
    private static volatile Logger s_coreLogger;
    private static volatile Logger s_extendedLogger;

    public static void setCoreLogger(Logger logger) {
        s_coreLogger = logger;
    }

    public static void setExtendedLogger(Logger logger) {
        s_extendedLogger = logger;
    }

    public static Logger getExtendedLogger() {
        // Null until setExtendedLogger is called.
        return s_extendedLogger;
    }

    /** The core logger, or the logcat one while none is installed. */
    public static Logger getLogger() {
        // Read once into a local, so the null check and the return see the same value even if
        // another thread changes it in between.
        Logger core = s_coreLogger;
        return core != null ? core : LOGCAT;
    }

    public static Logger instance() {
        return getLogger();
    }

    public static Logger getDefaultLogger() {
        return LOGCAT;
    }

    /**
     * Asks Android whether the tag aTws is loggable at DEBUG, which depends on the device's log
     * settings, not on the installed logger.
     */
    public static boolean isDebug() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /** "message (class name)" of a throwable, for log lines. */
    public static String describe(Throwable t) {
        if (t == null) {
            return "null";
        }
        // E.g. "timeout (java.io.IOException)"; a null message prints as "null".
        return t.getMessage() + " (" + t.getClass().getName() + ")";
    }

    public static void log(String message) {
        getLogger().log(message);
    }

    public static void log(String message, boolean important) {
        getLogger().log(message, important);
    }

    public static void debug(String message) {
        getLogger().debug(message);
    }

    public static void warning(String message) {
        getLogger().warning(message);
    }

    public static void err(String message) {
        getLogger().err(message);
    }

    public static void err(Exception ex) {
        getLogger().err(ex);
    }

    public static void err(String message, Throwable cause) {
        getLogger().err(message, cause);
    }

    public static void error(String message, Throwable cause) {
        err(message, cause);
    }

    public static void logError(String message) {
        err(message);
    }

    public static void logException(Throwable t) {
        // Passes no message; LogcatLogger then uses the cause's message as the text.
        err(null, t);
    }

    /** Logs the message with the stack trace of the given throwable. */
    public static void logStackTrace(String message, Throwable t) {
        // Folds the trace into the message, so it is logged as a single err line with no separate
        // cause.
        err(message + "\n" + Log.getStackTraceString(t));
    }

    /** Writes every level to android.util.Log. */
    static class LogcatLogger implements Logger {

        @Override
        public void err(String message, Throwable cause) {
            // A missing message falls back to the cause's message, and String.valueOf turns any
            // remaining null into "null".
            String text = message == null && cause != null ? cause.getMessage() : message;
            Log.e(TAG, String.valueOf(text), cause);
        }

        @Override
        public void err(String message) {
            err(message, null);
        }

        @Override
        public void err(Exception ex) {
            err(null, ex);
        }

        @Override
        public void warning(String message) {
            Log.w(TAG, String.valueOf(message));
        }

        @Override
        public void log(String message) {
            log(message, false);
        }

        @Override
        public void log(String message, boolean important) {
            // Both log forms write at info level.
            Log.i(TAG, String.valueOf(message));
        }

        @Override
        public void debug(String message) {
            Log.d(TAG, String.valueOf(message));
        }

        @Override
        public String getErrorDetails(Throwable ex) {
            return describe(ex);
        }

        @Override
        public boolean logAll() {
            return false;
        }

        @Override
        public boolean extLogEnabled() {
            // True only when aTws is loggable at VERBOSE.
            return Log.isLoggable(TAG, Log.VERBOSE);
        }
    }
}
