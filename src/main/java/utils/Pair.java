package utils;

/**
 * A pair of values (MarginConfig) under this name.
 */
public class Pair extends MarginConfig {

    public Pair(Object first, Object second) {
        super(first, second);
    }
}
