package atws.impact.explore;

/**
 * The lists that the explore and markets web apps ask the app for: actionName is the web app's
 * action, codeName the type of the request the app sends to the server for it.
 */
public enum ExploreTopDialects {
    TOP_MARKET_MOVERS("topMarketMovers", "TMM"),
    IPOS("ipos", "IPO"),
    TOP_ESG("topEsg", "ESG"),
    SCANNER_FILTERS_STOCKS("scannerFiltersStocks", "SFS"),
    SCANNER_INSTRUMENTS_STOCKS("scannerInstrumentsStocks", "SIS"),
    MOST_ACTIVE_OPTIONS("mostActiveOptions", "MAO"),
    TOP_TRADE_VOLUME("topTradeVolume", "TTV");

    private final String m_actionName;
    private final String m_codeName;

    ExploreTopDialects(String actionName, String codeName) {
        m_actionName = actionName;
        m_codeName = codeName;
    }

    public String actionName() {
        return m_actionName;
    }

    public String codeName() {
        return m_codeName;
    }
}
