package utils;

/**
 * A named logger (utils.Logger) under this name.
 */
public class TagLogger extends Logger {

    public TagLogger(String name) {
        super(name);
    }
}
