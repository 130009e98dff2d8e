package utils;

/**
 * A named logger (utils.Logger) under this name. Further loggers can be added: each line goes to
 * them too (e.g. a debug screen that shows the lines).
 */
public class TaggedLogger extends Logger {

    private final java.util.List<text.Logger> m_loggers = new java.util.concurrent.CopyOnWriteArrayList<>();

    public TaggedLogger(String name) {
        super(name);
    }

    /** The logger gets each further line too; adding it again changes nothing. */
    public void addLogger(text.Logger logger) {
        if (!m_loggers.contains(logger)) {
            m_loggers.add(logger);
        }
    }

    public void removeLogger(text.Logger logger) {
        m_loggers.remove(logger);
    }

    @Override
    public void log(String message, boolean important) {
        super.log(message, important);
        for (text.Logger logger : m_loggers) {
            logger.log(message, important);
        }
    }

    @Override
    public void err(String message, Throwable cause) {
        super.err(message, cause);
        for (text.Logger logger : m_loggers) {
            logger.err(message, cause);
        }
    }
}
