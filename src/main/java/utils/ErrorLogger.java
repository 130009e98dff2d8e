package utils;

/**
 * Logs caught exceptions.
 */
public class ErrorLogger {

    public static void log(Throwable t) {
        Logger2.logException(t);
    }
}
