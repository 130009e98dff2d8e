package pdfmodel;

/**
 * Which built strategies the strategies query returns: DEFAULT keeps every category.
 */
public enum StrategyFilter {
    DEFAULT("all");

    private final String m_code;

    StrategyFilter(String code) {
        m_code = code;
    }

    public String code() {
        return m_code;
    }
}
