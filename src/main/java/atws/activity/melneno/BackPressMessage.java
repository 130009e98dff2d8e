package atws.activity.melneno;

/**
 * The message a web app gets for a back press: the JSON to send, and whether the page waits for
 * the web app's answer before it may close.
 */
public class BackPressMessage {

    public enum Type {
        WAIT_RESPONSE,
        DONT_WAIT_RESPONSE
    }

    private final String m_message;

    private final Type m_type;

    public BackPressMessage(String message) {
        this(message, Type.WAIT_RESPONSE);
    }

    public BackPressMessage(String message, Type type) {
        m_message = message;
        m_type = type;
    }

    public String message() {
        return m_message;
    }

    public Type type() {
        return m_type;
    }

    public boolean waitsForResponse() {
        return m_type == Type.WAIT_RESPONSE;
    }

    @Override
    public String toString() {
        return "BackPressMessage[" + m_type + ": " + m_message + "]";
    }
}
