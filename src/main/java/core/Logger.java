package core;

/**
 * The log target (text.Logger) under this package's name.
 */
public interface Logger extends text.Logger {
}
