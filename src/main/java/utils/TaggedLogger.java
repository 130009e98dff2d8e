package utils;

/**
 * A named logger (utils.Logger) under this name.
 */
public class TaggedLogger extends Logger {

    public TaggedLogger(String name) {
        super(name);
    }
}
