package utils;

/**
 * A logger that writes to another logger with its own name before each line.
 */
public class LogWrapper extends Logger {

    private final text.Logger m_target;

    public LogWrapper(text.Logger target, String name) {
        super(name);
        m_target = target;
    }

    @Override
    public void err(String message, Throwable cause) {
        m_target.err(prefix(message), cause);
    }

    @Override
    public void warning(String message) {
        m_target.warning(prefix(message));
    }

    @Override
    public void log(String message, boolean important) {
        m_target.log(prefix(message), important);
    }

    @Override
    public void debug(String message) {
        m_target.debug(prefix(message));
    }
}
