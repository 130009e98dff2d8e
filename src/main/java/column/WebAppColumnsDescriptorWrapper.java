package column;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.contracts.SecType;

/**
 * The columns that the server describes for the web app column chooser (columns.json): each
 * column's id, label, legacy key, market data tags and options, the default column ids of each layout,
 * the market data panel layouts and the sec types that have their own metrics.
 * <pre>
 * {"columns":[{"id":"5","label":"Last","legacy":"LAST","tag":31,"parentTag":null,"options":["SLOW_SORTING"]}],
 *  "defaults":{"PORTFOLIO":["5"]}, "mdp":{"STK":["5"]}, "monitors":{"Stocks":"STK"}, "secTypes":["STK"]}
 * </pre>
 */
public class WebAppColumnsDescriptorWrapper {
    private static volatile WebAppColumnsDescriptorWrapper s_instance;

    private final Map<String, ColumnDescriptor> m_byId = new LinkedHashMap<>();
    private final Map<String, ColumnDescriptor> m_byLabel = new LinkedHashMap<>();
    private final Map<String, String> m_idByLegacyKey = new HashMap<>();
    private final Map<Integer, Integer> m_parentTags = new HashMap<>();
    private final Map<String, List<String>> m_defaults = new HashMap<>();
    private final Map<String, List<String>> m_mktDataPanel = new HashMap<>();
    private final Map<String, String> m_monitors = new HashMap<>();
    private final Set<String> m_secTypes = new HashSet<>();
    private final Map<String, Integer> m_tagById = new HashMap<>();
    private final Map<String, String> m_legacyKeyById = new HashMap<>();
    private final Map<String, List<WebColumnOptionData>> m_optionsById = new HashMap<>();

    /** One column as the web app knows it. */
    public static class Descriptor {
        private final String m_id;
        private final String m_label;

        Descriptor(String id, String label) {
            m_id = id;
            m_label = label;
        }

        public String getId() { return m_id; }

        public String label() { return m_label; }
    }

    public static class ColumnDescriptor extends Descriptor {
        ColumnDescriptor(String id, String label) {
            super(id, label);
        }
    }

    WebAppColumnsDescriptorWrapper(JSONObject json) throws JSONException {
        JSONArray columns = json.optJSONArray("columns");
        for (int i = 0; columns != null && i < columns.length(); i++) {
            JSONObject column = columns.getJSONObject(i);
            String id = column.getString("id");
            ColumnDescriptor descriptor = new ColumnDescriptor(id, column.optString("label", id));
            m_byId.put(id, descriptor);
            m_byLabel.put(descriptor.label(), descriptor);
            String legacy = column.optString("legacy", "");
            if (legacy.length() > 0) {
                m_idByLegacyKey.put(legacy, id);
                m_legacyKeyById.put(id, legacy);
            }
            if (column.has("tag") && !column.isNull("tag")) {
                m_tagById.put(id, column.getInt("tag"));
            }
            m_optionsById.put(id, readOptions(column.optJSONArray("options")));
            if (column.has("tag") && !column.isNull("tag") && column.has("parentTag") && !column.isNull("parentTag")) {
                m_parentTags.put(column.getInt("tag"), column.getInt("parentTag"));
            }
        }
        readLists(json.optJSONObject("defaults"), m_defaults);
        readLists(json.optJSONObject("mdp"), m_mktDataPanel);
        JSONObject monitors = json.optJSONObject("monitors");
        if (monitors != null) {
            for (Iterator<String> it = monitors.keys(); it.hasNext(); ) {
                String name = it.next();
                m_monitors.put(name, monitors.getString(name));
            }
        }
        JSONArray secTypes = json.optJSONArray("secTypes");
        for (int i = 0; secTypes != null && i < secTypes.length(); i++) {
            m_secTypes.add(secTypes.getString(i));
        }
    }

    /** Options come as names ("ABS_SORT") or as objects {"type": name, "value": text}. */
    private static List<WebColumnOptionData> readOptions(JSONArray options) throws JSONException {
        List<WebColumnOptionData> list = new ArrayList<>();
        for (int i = 0; options != null && i < options.length(); i++) {
            JSONObject option = options.optJSONObject(i);
            if (option != null) {
                list.add(new WebColumnOptionData(option.optString("type", ""), option.optString("value", null)));
            } else {
                list.add(new WebColumnOptionData(options.getString(i), null));
            }
        }
        return Collections.unmodifiableList(list);
    }

    /** The column's market data tag, null when it has none. */
    public Integer getTag(String columnId) {
        return m_tagById.get(columnId);
    }

    /** The legacy key of the column (the reverse of getWebAppColumnId), null when it has none. */
    public String getLegacyKey(String columnId) {
        return m_legacyKeyById.get(columnId);
    }

    /** The column's options (WebColumnOptionData), empty when it has none. */
    public List getOptions(String columnId) {
        List<WebColumnOptionData> options = m_optionsById.get(columnId);
        return options != null ? options : Collections.emptyList();
    }

    /** The column has the option of that name, e.g. "ABS_SORT", "HISTORY" or "SLOW_SORTING". */
    public boolean hasOption(String columnId, String optionType) {
        for (Object option : getOptions(columnId)) {
            if (((WebColumnOptionData) option).getName().equalsIgnoreCase(optionType)) {
                return true;
            }
        }
        return false;
    }

    private static void readLists(JSONObject source, Map<String, List<String>> target) throws JSONException {
        if (source == null) {
            return;
        }
        for (Iterator<String> it = source.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONArray ids = source.getJSONArray(key);
            List<String> list = new ArrayList<>();
            for (int i = 0; i < ids.length(); i++) {
                list.add(ids.getString(i));
            }
            target.put(key, Collections.unmodifiableList(list));
        }
    }

    /** Parses the stored descriptor; a bad one leaves the previous descriptor in place. */
    public static void initialize(String json) {
        try {
            s_instance = new WebAppColumnsDescriptorWrapper(new JSONObject(json));
        } catch (JSONException e) {
            utils.Logger2.err("WebAppColumnsDescriptorWrapper.initialize failed: " + e);
        }
    }

    /** The descriptor, or null before one was loaded. */
    public static WebAppColumnsDescriptorWrapper getInstance() {
        return s_instance;
    }

    public static WebAppColumnsDescriptorWrapper instance() {
        return s_instance;
    }

    public static boolean hasColumn(String columnId) {
        WebAppColumnsDescriptorWrapper wrapper = s_instance;
        return wrapper != null && columnId != null && wrapper.m_byId.containsKey(columnId);
    }

    public static boolean isKnownColumnId(String columnId) {
        return hasColumn(columnId);
    }

    public static ColumnDescriptor getDescriptor(int id) {
        WebAppColumnsDescriptorWrapper wrapper = s_instance;
        return wrapper != null ? wrapper.m_byId.get(String.valueOf(id)) : null;
    }

    /** The sec type has metrics columns of its own. */
    public static boolean isSupported(SecType secType) {
        WebAppColumnsDescriptorWrapper wrapper = s_instance;
        return wrapper != null && secType != null && wrapper.m_secTypes.contains(secType.code);
    }

    public static boolean hasColumns(SecType secType) {
        return isSupported(secType);
    }

    /** The sec type has a market data panel layout. */
    public static boolean supportsMktDataPanel(SecType secType) {
        WebAppColumnsDescriptorWrapper wrapper = s_instance;
        return wrapper != null && secType != null && wrapper.m_mktDataPanel.containsKey(secType.code);
    }

    /** Columns by label. */
    public Map getColumns() {
        return Collections.unmodifiableMap(m_byLabel);
    }

    /** Columns by id. */
    public Map descriptors() {
        return Collections.unmodifiableMap(m_byId);
    }

    public List getDefaultColumnIds(String layoutKey) {
        return m_defaults.get(layoutKey);
    }

    public List getMarketDataPanelColumnIds(String layoutId) {
        return m_mktDataPanel.get(layoutId);
    }

    public String getLayoutIdForMonitor(String monitorName) {
        return m_monitors.get(monitorName);
    }

    /** The web app id of a legacy column key, or null. */
    public String getWebAppColumnId(String legacyKey) {
        return m_idByLegacyKey.get(legacyKey);
    }

    /** The market data tag that the tag's value is part of, or null. */
    public Integer findParentTag(Integer tag) {
        return tag == null ? null : m_parentTags.get(tag);
    }
}
