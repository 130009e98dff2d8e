package utils;

/**
 * Holds default implementations.
 */
public interface DefaultsHolder {
    public static final LogTarget DEFAULT = new LogTargetImpl();
}
