package performance;

import org.json.JSONArray;
import org.json.JSONObject;

/** The figures of an option position's performance as the backend gives them (texts): probability of profit, max loss and return, break-even points. */
public class PerformanceBasicData {
    private final String m_probabilityDescription;
    private final String m_probabilityOfProfit;
    private final String m_maxLoss;
    private final String m_breakEvenPoints;
    private final String m_maxReturn;

    /** From the reply's JSON: probabilityDescription, probabilityOfProfit, maxLoss, maxReturn, breakEvenPoints (an array, joined by ", "). */
    public PerformanceBasicData(JSONObject json) {
        m_probabilityDescription = json.optString("probabilityDescription", null);
        m_probabilityOfProfit = json.optString("probabilityOfProfit", null);
        m_maxLoss = json.optString("maxLoss", null);
        m_maxReturn = json.optString("maxReturn", null);
        JSONArray points = json.optJSONArray("breakEvenPoints");
        StringBuilder joined = new StringBuilder();
        for (int i = 0; points != null && i < points.length(); i++) {
            joined.append(joined.length() > 0 ? ", " : "").append(points.optString(i));
        }
        m_breakEvenPoints = points != null ? joined.toString() : json.optString("breakEvenPoints", null);
    }

    public String getProbabilityDescription() {
        return m_probabilityDescription;
    }

    public String getProbabilityOfProfit() {
        return m_probabilityOfProfit;
    }

    public String getMaxLoss() {
        return m_maxLoss;
    }

    public String getBreakEvenPoints() {
        return m_breakEvenPoints;
    }

    public String getMaxReturn() {
        return m_maxReturn;
    }
}
