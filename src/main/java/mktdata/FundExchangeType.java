package mktdata;

/**
 * Exchange labels that the backend gives a fund's record (Record.exchangeLabel()).
 */
public enum FundExchangeType {
    NATIVE_US_FUND("USFUND");

    private final String m_code;

    FundExchangeType(String code) {
        m_code = code;
    }

    /** The label as the backend sends it. */
    public String code() {
        return m_code;
    }
}
