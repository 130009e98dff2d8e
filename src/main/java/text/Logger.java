package text;

/**
 * A log target. The single-argument forms usually delegate to the two-argument ones.
 */
public interface Logger {

    void err(String message, Throwable cause);

    void err(String message);

    void err(Exception ex);

    /** Logs a coded message as an error line. */
    default void err(LogMessage message) {
        err(String.valueOf(message));
    }

    /** Logs an error line under a tag (the name of the part that writes it). */
    default void error(String message, String tag) {
        err(tag + ": " + message);
    }

    void warning(String message);

    void log(String message);

    /** The flag marks a line that is written even where plain lines are filtered out. */
    void log(String message, boolean important);

    void debug(String message);

    String getErrorDetails(Throwable ex);

    boolean logAll();

    boolean extLogEnabled();
}
