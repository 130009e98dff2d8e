package validation;

/**
 * The outcome of checking an input: the error to show, or none (null) when the input is valid.
 */
public class ValidationResult {
    private final String m_error;

    public ValidationResult(String error) {
        m_error = error;
    }

    public String getError() {
        return m_error;
    }
}
