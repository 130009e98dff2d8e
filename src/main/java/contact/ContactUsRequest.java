package contact;

/**
 * A request to contact the broker: the text the user gives with it (a phone number to call back
 * on, or a message); null for a plain request.
 */
public class ContactUsRequest {

    private final String m_text;

    public ContactUsRequest(String text) {
        m_text = text;
    }

    public String getText() {
        return m_text;
    }
}
