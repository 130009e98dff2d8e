/*
 * Exposes one LogTargetImpl instance as DEFAULT, FLAGS and defaults.
 */
package utils;

/**
 * Holds default implementations.
 */
public interface DefaultsHolder {
    public static final LogTarget DEFAULT = new LogTargetImpl();
    DefaultFlags FLAGS = DEFAULT;
    LogTarget defaults = DEFAULT;
}
