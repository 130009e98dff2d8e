package pdfmodel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import strategydata.StrategyField;

/**
 * The strategies built for the user's distribution, in the order of the reply.
 */
public class PdfStrategies {
    private final List<PdfStrategy> m_list;

    public PdfStrategies(List<PdfStrategy> list) {
        m_list = list;
    }

    /**
     * Reads {"strategies": [{"key": "...", "hidden": false, "name": "...", "min": "-inf", ...}]};
     * the values are named as in StrategyField.
     */
    public static PdfStrategies parse(String json) throws JSONException {
        final JSONArray array = new JSONObject(json).optJSONArray("strategies");
        final List<PdfStrategy> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            final JSONObject item = array.getJSONObject(i);
            final PdfStrategy strategy = new PdfStrategy(item.getString("key"), item.optBoolean("hidden", false));
            for (StrategyField field : StrategyField.values()) {
                if (item.has(field.jsonName())) {
                    strategy.setValue(field, item.getString(field.jsonName()));
                }
            }
            list.add(strategy);
        }
        return new PdfStrategies(list);
    }

    public List getList() {
        return m_list;
    }
}
