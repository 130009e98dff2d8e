package atws.activity.contractdetails2;

import org.json.JSONException;
import org.json.JSONObject;

import atws.app.R;

import control.Record;

/**
 * The rows of the ASX data section: each a value of the record's ASX data (a JSON object, by key) and its label. The
 * multiplier has a tooltip.
 */
public enum AsxDataField {
    MULTIPLIER("multiplier", R.string.ASX_MULTIPLIER, R.string.ASX_MULTIPLIER_TOOLTIP),
    LOT_SIZE("lotSize", R.string.ASX_LOT_SIZE, 0),
    TICK_SIZE("tickSize", R.string.ASX_TICK_SIZE, 0);

    private final String m_key;
    private final int m_labelResourceId;
    private final int m_tooltip;

    AsxDataField(String key, int labelResourceId, int tooltip) {
        m_key = key;
        m_labelResourceId = labelResourceId;
        m_tooltip = tooltip;
    }

    public int labelResourceId() {
        return m_labelResourceId;
    }

    /** The tooltip text of the row; 0 when it has none. */
    public int getTooltip() {
        return m_tooltip;
    }

    /** The row's value in the record's ASX data; empty when missing. */
    public String value(Record record) {
        String data = record.getAsxData();
        if (data == null || data.isEmpty()) {
            return "";
        }
        try {
            return new JSONObject(data).optString(m_key, "");
        } catch (JSONException e) {
            return "";
        }
    }
}
