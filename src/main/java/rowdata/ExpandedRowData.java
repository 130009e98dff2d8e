package rowdata;

import app.study.ChartSettings;

/**
 * What an expanded table row keeps for its expansion: the security type of its contract, the chart
 * settings of its mini chart (none: no chart is asked for), the market data availability last
 * seen, used while the record has none yet, and the ticker of a related contract whose data
 * availability is checked too (e.g. a stock's bond; null: none).
 */
public class ExpandedRowData {
    private final String m_secType;
    private final ChartSettings m_chartSettings;
    private final String m_mktDataAvailability;
    private final String m_relatedTicker;

    public ExpandedRowData(String secType, ChartSettings chartSettings, String mktDataAvailability, String relatedTicker) {
        m_secType = secType;
        m_chartSettings = chartSettings;
        m_mktDataAvailability = mktDataAvailability;
        m_relatedTicker = relatedTicker;
    }

    public String getSecType() {
        return m_secType;
    }

    public ChartSettings getChartSettings() {
        return m_chartSettings;
    }

    public String getMktDataAvailability() {
        return m_mktDataAvailability;
    }

    public String getRelatedTicker() {
        return m_relatedTicker;
    }
}
