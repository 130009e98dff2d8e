package utils;

/**
 * A debug flag and its override.
 */
public interface DefaultFlags {

    boolean isEnabled();

    boolean isOverrideOn();
}
