package logging;

/**
 * A named logger (utils.Logger) that also serves as a diagnostics.LogSink.
 */
public class Logger extends utils.Logger implements diagnostics.LogSink {

    public Logger(String name) {
        super(name);
    }

    @Override
    public void logDebug(String message) {
        debug(message);
    }

    @Override
    public void logWarning(String message) {
        warning(message);
    }

    @Override
    public void logError(String message, Throwable cause) {
        err(message, cause);
    }
}
