/*
 * Portfolio page identifiers, each paired with a short symbol. bySymbol scans the values for the
 * page with a matching symbol and returns null when none matches.
 */
package atws.activity.portfolio;

import text.StringUtils;

public enum PortfolioPageNames {
    POSITIONS("P"),
    OPTIONS("O"),
    ORDERS("OR"),
    IMPACT_LENS("I"),
    FIN_LENS("F"),
    BALANCES("B");
    private final String m_symbol;

    PortfolioPageNames(String encodedName) {
        m_symbol = encodedName;
    }

    public static PortfolioPageNames bySymbol(String encodedName) {
        for (PortfolioPageNames pageNames : PortfolioPageNames.values()) {
            if (StringUtils.equals(encodedName, pageNames.m_symbol)) {
                return pageNames;
            }
        }
        return null;
    }

    public String symbol() {
        return m_symbol;
    }
}
