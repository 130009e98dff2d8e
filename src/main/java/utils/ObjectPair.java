package utils;

/**
 * A pair of values (MarginConfig) under this name.
 */
public class ObjectPair extends MarginConfig {

    public ObjectPair(Object first, Object second) {
        super(first, second);
    }
}
