package common;

/**
 * A coded message (text.LogMessage) under this package's name.
 */
public class LogMessage extends text.LogMessage {

    public LogMessage(int code, String message, String shortMessage) {
        super(code, message, shortMessage);
    }
}
