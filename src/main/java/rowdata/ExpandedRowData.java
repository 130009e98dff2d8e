package rowdata;

import app.study.ChartSettings;

/**
 * What an expanded table row keeps for its expansion: the security type of its contract, the chart
 * settings of its mini chart (none: no chart is asked for) and the market data availability last
 * seen, used while the record has none yet.
 */
public class ExpandedRowData {
    private final String m_secType;
    private final ChartSettings m_chartSettings;
    private final String m_mktDataAvailability;

    public ExpandedRowData(String secType, ChartSettings chartSettings, String mktDataAvailability) {
        m_secType = secType;
        m_chartSettings = chartSettings;
        m_mktDataAvailability = mktDataAvailability;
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
}
