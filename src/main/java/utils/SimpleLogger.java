package utils;

/**
 * A named logger (utils.Logger) under this name.
 */
public class SimpleLogger extends Logger {

    public SimpleLogger(String name) {
        super(name);
    }
}
