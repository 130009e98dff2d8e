package text;

/**
 * The log target under its other name.
 */
public interface ILogger extends Logger {
}
