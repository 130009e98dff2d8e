package instrument;

/** The right of an option: a call or a put; code() is how requests and replies name it ("C"/"P"). */
public enum Right {
    CALL("C"),
    PUT("P");

    private final String m_code;

    Right(String code) {
        m_code = code;
    }

    public String code() {
        return m_code;
    }

    /** The right named by a code ("C", "P") or a name ("CALL", "Put"), or null. */
    /** CALL for a call (true), else PUT. */
    public static Right of(boolean isCall) {
        return isCall ? CALL : PUT;
    }

    public static Right fromString(String value) {
        if (value == null) {
            return null;
        }
        for (Right right : values()) {
            if (right.m_code.equalsIgnoreCase(value) || right.name().equalsIgnoreCase(value)) {
                return right;
            }
        }
        return null;
    }
}
