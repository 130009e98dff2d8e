package utils;

/**
 * A named logger (utils.Logger) under this name.
 */
public class NamedLogger extends Logger {

    public NamedLogger(String name) {
        super(name);
    }
}
