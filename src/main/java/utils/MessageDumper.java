package utils;

/**
 * Log lines for received messages.
 */
public class MessageDumper {

    public static String dump(String prefix, Object message) {
        return prefix + message;
    }
}
