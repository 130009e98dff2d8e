package app.contracts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * How the backend computed a P&L figure of a position, as lines to show: section headers,
 * warnings and labelled values. Read from the answer
 * {"items":[{"type":"header|warning|detail","label":"...","value":"..."}, ...]}.
 */
public class PnlComputationResult {

    private final List<Item> m_items;

    public PnlComputationResult(List<Item> items) {
        m_items = Collections.unmodifiableList(new ArrayList<Item>(items));
    }

    public static PnlComputationResult fromJson(JSONObject json) {
        List<Item> items = new ArrayList<Item>();
        JSONArray array = json != null ? json.optJSONArray("items") : null;
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    items.add(new Item(item.optString("type", ""), item.optString("label", ""),
                            item.has("value") && !item.isNull("value") ? item.optString("value") : null));
                }
            }
        }
        return new PnlComputationResult(items);
    }

    public List<Item> getItems() {
        return m_items;
    }

    /** One line of the computation. */
    public static class Entry {
        public static final String HEADER = "header";
        public static final String WARNING = "warning";
        public static final String DETAIL = "detail";

        private final String m_type;
        private final String m_label;
        private final String m_value;

        public Entry(String type, String label, String value) {
            m_type = type;
            m_label = label;
            m_value = value;
        }

        public String getLabel() {
            return m_label;
        }

        public String getValue() {
            return m_value;
        }

        public boolean isHeader() {
            return HEADER.equals(m_type);
        }

        public boolean isWarning() {
            return WARNING.equals(m_type);
        }

        public boolean isDetailed() {
            return DETAIL.equals(m_type);
        }

        /** A line with a value to show, whatever its type. */
        public boolean isValued() {
            return m_value != null && m_value.length() > 0;
        }
    }

    /** A line of the result as the display lists it. */
    public static class Item extends Entry {
        public Item(String type, String label, String value) {
            super(type, label, value);
        }
    }
}
