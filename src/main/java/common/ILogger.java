package common;

/**
 * The log target (text.Logger) under this package's name.
 */
public interface ILogger extends text.Logger {
}
