package fyi;

/**
 * A code of the FYI settings: the id of a notification's disclaimer, or the code of a tunable
 * property of a kind of notification (the key of its bounds). Equal codes are equal ids.
 */
public class DisclaimerId {

    private final String m_code;

    public DisclaimerId(String code) {
        m_code = code;
    }

    public String getCode() {
        return m_code;
    }

    /** The id has no name of its own beside its code. */
    public String name() {
        return m_code;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DisclaimerId && m_code != null && m_code.equals(((DisclaimerId) o).m_code);
    }

    @Override
    public int hashCode() {
        return m_code != null ? m_code.hashCode() : 0;
    }

    @Override
    public String toString() {
        return m_code;
    }
}
