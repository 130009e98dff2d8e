package utils;

/**
 * One destination of the log thread (a buffer, a file). Subclasses write; the level methods the
 * log manager calls map onto those writes.
 */
public abstract class LogSink {

    /** Reads the sink's settings. */
    public abstract void applyConfig();

    public abstract boolean isEnabled();

    public abstract void log(String message);

    public abstract void logWithException(String message, Throwable ex, long time);

    /** Written when the sink is enabled or the flag asks for it. */
    public abstract void logIfEnabledOr(String message, boolean force, long time);

    public abstract void logTimed(String message, long time);

    public void err(String text, Throwable cause, long time) {
        logWithException(text, cause, time);
    }

    public void warning(String text, long time) {
        logTimed(text, time);
    }

    public void log(String text, boolean important, long time) {
        logIfEnabledOr(text, important, time);
    }

    public void debug(String message) {
        log(message);
    }

    /** Extended lines are kept when this sink is enabled. */
    public boolean isExtendedLogEnabled() {
        return isEnabled();
    }

    /** Notes the thread whose lines follow. */
    public void registerThread(String threadName) {
        log("Thread registered: " + threadName);
    }

    public void flush() {
    }

    public void close() {
    }
}
