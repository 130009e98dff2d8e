package contract;

/** The parameters of a contract search request: what the text is matched against, and how the search runs. */
public class ContractMessage {

    /** What the search text is matched against; the code is what the request carries. */
    public enum SearchBy {
        SYMBOL("S"),
        NAME("N"),
        SYMBOL_AND_COMPANY("SC");

        private final String m_code;

        SearchBy(String code) {
            m_code = code;
        }

        public String code() {
            return m_code;
        }
    }

    /** A full search on request, or a type-ahead search as the user types. */
    public enum SearchType {
        TRADITIONAL("T"),
        TYPE_AHEAD("TA");

        private final String m_code;

        SearchType(String code) {
            m_code = code;
        }

        public String code() {
            return m_code;
        }
    }
}
