/*
 * Holds nine values that are fixed once the constructor sets them, each read back through its own
 * accessor; toString prints all of them under short labels for logging.
 */
package db;

/**
 * What the client tells the server about itself at login: its settings that shape the data the
 * server sends (network, trade button order, time zone, farm, language, push message ids, chart
 * candle colours, page size).
 */
public class ClientInfo {
    private final boolean m_mobile;
    private final boolean m_publicNetwork;
    private final boolean m_sellBuyOrder;
    private final String m_timeZone;
    private final String m_farm;
    private final String m_language;
    private final String m_pushMessageIds;
    private final String m_candleColor;
    /**
     * The page size is kept as text and never parsed here, so its format is whatever the caller
     * passes.
     */
    private final String m_pageSize;

    /**
     * The arguments come in the same order as the fields. None is checked, so a null string is
     * kept as given and shows as "null" in toString.
     */
    public ClientInfo(boolean mobile, boolean publicNetwork, boolean sellBuyOrder, String timeZone, String farm,
                      String language, String pushMessageIds, String candleColor, String pageSize) {
        m_mobile = mobile;
        m_publicNetwork = publicNetwork;
        m_sellBuyOrder = sellBuyOrder;
        m_timeZone = timeZone;
        m_farm = farm;
        m_language = language;
        m_pushMessageIds = pushMessageIds;
        m_candleColor = candleColor;
        m_pageSize = pageSize;
    }

    public boolean isMobile() { return m_mobile; }

    public boolean isPublicNetwork() { return m_publicNetwork; }

    public boolean isSellBuyOrder() { return m_sellBuyOrder; }

    public String timeZone() { return m_timeZone; }

    public String farm() { return m_farm; }

    public String language() { return m_language; }

    public String pushMessageIds() { return m_pushMessageIds; }

    public String candleColor() { return m_candleColor; }

    public String pageSize() { return m_pageSize; }

    @Override
    public String toString() {
        // The labels are shortened: a non-mobile client on a public network starts as
        // "ClientInfo[mobile=false, public=true, ...".
        return "ClientInfo[mobile=" + m_mobile + ", public=" + m_publicNetwork + ", sellBuy=" + m_sellBuyOrder + ", tz=" + m_timeZone
                + ", farm=" + m_farm + ", lang=" + m_language + ", push=" + m_pushMessageIds + ", candle=" + m_candleColor + ", page=" + m_pageSize + "]";
    }
}
