package atws.lorvavia;

/**
 * An error of the authenticator as the debug errors screen lists it: its code, title and message.
 * Selecting one shows it as the error alert the user would see.
 */
public class LorvaViaErrorInfo {

    private final int m_code;
    private final String m_title;
    private final String m_message;

    public LorvaViaErrorInfo(int code, String title, String message) {
        m_code = code;
        m_title = title;
        m_message = message;
    }

    public int code() {
        return m_code;
    }

    public String title() {
        return m_title;
    }

    public String message() {
        return m_message;
    }

    @Override
    public String toString() {
        return m_code + " " + m_title;
    }
}
