package atws.shared.orders;

/**
 * How the orders of the portfolio screen are sorted; the code name is what the settings store.
 */
public enum PortfolioOrdersSortType {
    MOST_RECENT("most_recent", "Most Recent"),
    ALPHABETICAL_SYMBOL("symbol_az", "Symbol A-Z"),
    ALPHABETICAL_SYMBOL_REVERSED("symbol_za", "Symbol Z-A"),
    BUYS_SELLS("buys_sells", "Buys, then Sells"),
    SELLS_BUYS("sells_buys", "Sells, then Buys"),
    ORDER_STATUS("order_status", "Order Status");

    private final String m_codeName;
    private final String m_displayName;

    PortfolioOrdersSortType(String codeName, String displayName) {
        m_codeName = codeName;
        m_displayName = displayName;
    }

    public String codeName() {
        return m_codeName;
    }

    public String displayName() {
        return m_displayName;
    }

    /** The sort of the code name; MOST_RECENT when none matches (a value stored by another version). */
    public static PortfolioOrdersSortType getByCodeName(String codeName) {
        for (PortfolioOrdersSortType t : values()) {
            if (t.m_codeName.equals(codeName)) {
                return t;
            }
        }
        return MOST_RECENT;
    }
}
