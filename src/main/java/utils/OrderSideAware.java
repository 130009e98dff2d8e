package utils;

/**
 * A named logger (utils.Logger) under this name.
 */
public class OrderSideAware extends TaggedLogger {

    public OrderSideAware(String name) {
        super(name);
    }
}
