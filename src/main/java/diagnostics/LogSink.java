package diagnostics;

/**
 * A log target with level-named methods.
 */
public interface LogSink {

    void logDebug(String message);

    void logWarning(String message);

    void logError(String message, Throwable cause);
}
