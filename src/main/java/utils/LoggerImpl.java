package utils;

/**
 * A named logger (utils.Logger) under this name.
 */
public class LoggerImpl extends Logger {

    public LoggerImpl(String name) {
        super(name);
    }
}
