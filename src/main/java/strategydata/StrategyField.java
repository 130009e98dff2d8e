package strategydata;

/**
 * The values of one strategy entry, by the name they carry in the strategies reply.
 */
public enum StrategyField {
    NAME("name"),
    MIN_VALUE("min"),
    MAX_VALUE("max"),
    CATEGORY("category"),
    STRATEGY("strategy"),
    TYPE("type"),
    PRICE("price"),
    EXPECTED_PROFIT("expectedProfit"),
    SHARPE_RATIO("sharpeRatio");

    private final String m_jsonName;

    StrategyField(String jsonName) {
        m_jsonName = jsonName;
    }

    public String jsonName() {
        return m_jsonName;
    }
}
