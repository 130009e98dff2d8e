package app.webapp.performance;

import melneno.CustomDataFiller;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payload of a performance details request: under "PRF" the contract (CEX, conid and exchange) and the quantity
 * (QTY) the figures are shown for.
 */
public class PerformanceRequest extends CustomDataFiller {
    private final String m_conidEx;
    private final int m_quantity;

    public PerformanceRequest(String conidEx, int quantity) {
        super("PRF", null);
        m_conidEx = conidEx;
        m_quantity = quantity;
    }

    @Override
    public void fillJson(JSONObject payload) throws JSONException {
        addJsonFields(payload);
    }

    public void addJsonFields(JSONObject json) throws JSONException {
        json.put("PRF", new JSONObject().put("CEX", m_conidEx).put("QTY", m_quantity));
    }
}
