package contactus;

/**
 * Holds one text value (a report's title, header or footer); setting it replaces the value.
 */
public class ContactUsRequest {

    private String m_value;

    public void setValue(String value) {
        m_value = value;
    }

    public String getValue() {
        return m_value;
    }

    public boolean hasValue() {
        return m_value != null && m_value.length() > 0;
    }
}
