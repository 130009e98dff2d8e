package pdfmodel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The profit-and-loss curve of one built strategy at expiry, over the prices of its
 * distribution, with the probability of each price.
 */
public class StrategyChart {
    private final String m_key;
    private final double[] m_prices;
    private final double[] m_pnl;
    private final double[] m_probabilities;

    public StrategyChart(String key, double[] prices, double[] pnl, double[] probabilities) {
        m_key = key;
        m_prices = prices;
        m_pnl = pnl;
        m_probabilities = probabilities;
    }

    /** Reads {"key": "...", "prices": [..], "pnl": [..], "probabilities": [..]}. */
    public static StrategyChart parse(String json) throws JSONException {
        final JSONObject obj = new JSONObject(json);
        return new StrategyChart(obj.optString("key", null), PdfChartData.doubles(obj.optJSONArray("prices")),
                PdfChartData.doubles(obj.optJSONArray("pnl")), PdfChartData.doubles(obj.optJSONArray("probabilities")));
    }

    /** The key of the strategy row the chart belongs to. */
    public String getKey() {
        return m_key;
    }

    public double[] getPrices() {
        return m_prices;
    }

    public double[] getPnl() {
        return m_pnl;
    }

    public double[] getProbabilities() {
        return m_probabilities;
    }
}
