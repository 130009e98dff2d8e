package utils;

import text.Log2;

/**
 * A named logger: each line carries the owner's name and goes to the app log (text.Log2). It
 * stands for the log target under each of the names the code uses for it.
 */
public class Logger implements text.Logger, text.ILogger, common.ILogger, common.Logger, logging.ILogger,
        core.Logger, coreutils.Logger {

    public final String name;

    public Logger(String name) {
        this.name = name;
    }

    /** The name, followed by ": " unless it already ends in a separator. */
    public String prefix(String message) {
        if (name == null || name.isEmpty()) {
            return message;
        }
        char last = name.charAt(name.length() - 1);
        return Character.isLetterOrDigit(last) ? name + ": " + message : name + message;
    }

    /** Writes an error line to the app log without an owner's name. */
    public static void error(String message) {
        Log2.getLogger().err(message);
    }

    @Override
    public void err(String message, Throwable cause) {
        String text = message == null && cause != null ? cause.getMessage() : message;
        Log2.getLogger().err(prefix(text), cause);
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
        Log2.getLogger().warning(prefix(message));
    }

    @Override
    public void log(String message) {
        log(message, false);
    }

    @Override
    public void log(String message, boolean important) {
        Log2.getLogger().log(prefix(message), important);
    }

    @Override
    public void debug(String message) {
        Log2.getLogger().debug(prefix(message));
    }

    @Override
    public String getErrorDetails(Throwable ex) {
        return Log2.describe(ex);
    }

    @Override
    public boolean logAll() {
        return Log2.getLogger().logAll();
    }

    @Override
    public boolean extLogEnabled() {
        return Log2.getLogger().extLogEnabled();
    }

    @Override
    public String toString() {
        return name;
    }
}
