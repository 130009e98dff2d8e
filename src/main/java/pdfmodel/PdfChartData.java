package pdfmodel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pdf.PdfChartUserChanges;

/**
 * The probability distribution of a contract's price at one expiry: the prices and their
 * probabilities (the market's and, once the user changed it, the user's), and the user changes
 * that are applied or still pending.
 */
public class PdfChartData {
    private final String m_expiry;
    private final double[] m_prices;
    private final double[] m_marketProbabilities;
    private final double[] m_userProbabilities;
    private PdfChartUserChanges m_changes;
    private PdfChartUserChanges m_pendingChanges;

    public PdfChartData(String expiry, double[] prices, double[] marketProbabilities, double[] userProbabilities,
                        PdfChartUserChanges changes) {
        m_expiry = expiry;
        m_prices = prices;
        m_marketProbabilities = marketProbabilities;
        m_userProbabilities = userProbabilities;
        m_changes = changes;
    }

    /**
     * Reads {"expiry": "...", "prices": [..], "market": [..], "user": [..], "changes": "vol:1.5"};
     * "user" and "changes" are absent while the user changed nothing.
     */
    public static PdfChartData parse(String json) throws JSONException {
        final JSONObject obj = new JSONObject(json);
        final String changes = obj.optString("changes", null);
        return new PdfChartData(obj.optString("expiry", null), doubles(obj.optJSONArray("prices")),
                doubles(obj.optJSONArray("market")), doubles(obj.optJSONArray("user")),
                changes == null || changes.isEmpty() ? null : new PdfChartUserChanges(changes));
    }

    static double[] doubles(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        final double[] values = new double[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getDouble(i);
        }
        return values;
    }

    public String getExpiry() {
        return m_expiry;
    }

    public double[] getPrices() {
        return m_prices;
    }

    public double[] getMarketProbabilities() {
        return m_marketProbabilities;
    }

    /** The user's distribution, null while the user changed nothing. */
    public double[] getUserProbabilities() {
        return m_userProbabilities;
    }

    /** The changes the current distribution holds; null when there are none. */
    public PdfChartUserChanges getChanges() {
        return m_changes;
    }

    /** Changes sent and not yet answered; null when there are none. */
    public PdfChartUserChanges getPendingChanges() {
        return m_pendingChanges;
    }

    public void setPendingChanges(PdfChartUserChanges pendingChanges) {
        m_pendingChanges = pendingChanges;
    }
}
