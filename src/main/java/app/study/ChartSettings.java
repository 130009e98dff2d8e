package app.study;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import history.HistoryFormat;
import utils.StringList;

/**
 * What the charts of the user may show, as the login hands it over: the bar sizes and periods of
 * each kind of contract (keyed by sec type code, "*" for any other), the data source, studies,
 * volume and annotation keys, and whether outside-hours data may be shown. A contract may carry a
 * linkage spec of its own that overrides parts of the user's settings. Settings are JSON:
 * <pre>
 * {"barSizes":{"STK":["1min","5min","1h","1d"],"*":[...]}, "lineBarSizes":{...}, "periods":{...},
 *  "barPeriods":{...}, "studies":{"*":["SMA","EMA"]}, "volumeKeys":{"*":["volume"]},
 *  "dataSource":{"CASH":"MIDPOINT","*":"TRADES"}, "timeFormat":{"*":"HH:mm"}, "timeSeriesOnly":["IND"],
 *  "annotations":["DIV"], "extraKeys":["DIV"], "outsideRth":false, "orth":true, "historical":true,
 *  "optionSettings":false, "defaultBarSize":{"*":"1d"}}
 * </pre>
 * Without settings the defaults below apply.
 */
public class ChartSettings {

    private static final String ANY = "*";
    private static final String[] DEFAULT_BAR_SIZES = {"1min", "2min", "5min", "15min", "30min", "1h", "2h", "3h", "4h", "1d", "1w"};
    private static final String[] DEFAULT_PERIODS = {"1d", "2d", "1w", "1m", "3m", "1y", "2y"};
    private static final String DEFAULT_SOURCE = "TRADES";
    private static final String DEFAULT_TIME_FORMAT = "HH:mm";
    private static final String DEFAULT_BAR_SIZE = "1d";
    /** The intervals of a chart request: its period and its bar size. */
    private static final int INTERVAL_COUNT = 2;

    private final JSONObject m_settings;

    /** The user's settings as the login sends them; null or unreadable text gives the defaults. */
    public ChartSettings(String settingsData) {
        m_settings = parse(settingsData);
    }

    /** The settings of a contract: its linkage spec over the user's settings. */
    public ChartSettings(ChartSettings base, String linkageSpec) {
        JSONObject merged = new JSONObject();
        copyInto(merged, base != null ? base.m_settings : null);
        copyInto(merged, parse(linkageSpec));
        m_settings = merged;
    }

    private static JSONObject parse(String text) {
        if (text == null || text.trim().length() == 0) {
            return new JSONObject();
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void copyInto(JSONObject target, JSONObject source) {
        if (source == null) {
            return;
        }
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                target.put(key, source.get(key));
            } catch (JSONException ignored) {
                // a key that was read can be written
            }
        }
    }

    // ---------- reading per kind of contract

    /** The value for the kind, else for any kind, else null. */
    private Object forKind(String name, String kind) {
        JSONObject byKind = m_settings.optJSONObject(name);
        if (byKind == null) {
            return null;
        }
        if (kind != null && byKind.has(kind)) {
            return byKind.opt(kind);
        }
        return byKind.opt(ANY);
    }

    private StringList listFor(String name, String kind, String[] defaults) {
        Object value = forKind(name, kind);
        StringList list = new StringList();
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        } else if (defaults != null) {
            for (String item : defaults) {
                list.add(item);
            }
        }
        return list;
    }

    private String textFor(String name, String kind, String fallback) {
        Object value = forKind(name, kind);
        return value instanceof String ? (String) value : fallback;
    }

    private StringList list(String name) {
        StringList list = new StringList();
        JSONArray array = m_settings.optJSONArray(name);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    // ---------- bar sizes and periods

    public StringList getBarSizes(String kind) {
        return listFor("barSizes", kind, DEFAULT_BAR_SIZES);
    }

    /** The bar sizes of charts drawn from bars (as opposed to lines). */
    public StringList getResolvedBarSizes(String kind) {
        return getBarSizes(kind);
    }

    public StringList getLineBarSizes(String kind) {
        return listFor("lineBarSizes", kind, DEFAULT_BAR_SIZES);
    }

    public boolean supportsBarSize(String kind, String barSize) {
        return getBarSizes(kind).contains(barSize);
    }

    /** The bar size that a chart of the kind starts with. */
    public String getBarSize(String kind) {
        return textFor("defaultBarSize", kind, DEFAULT_BAR_SIZE);
    }

    /** Whether the kind offers bars shorter than a minute. */
    public boolean isShowChartBySeconds(String kind) {
        for (Object size : getBarSizes(kind)) {
            if (String.valueOf(size).endsWith("sec")) {
                return true;
            }
        }
        return false;
    }

    public StringList getPeriods(String kind) {
        return listFor("periods", kind, DEFAULT_PERIODS);
    }

    public StringList getTimePeriods(String kind) {
        return getPeriods(kind);
    }

    public StringList getAllowedPeriods(String kind) {
        return getPeriods(kind);
    }

    /** Whether a bar chart of the kind may span the period. */
    public boolean isBarPeriod(String kind, String period) {
        StringList barPeriods = listFor("barPeriods", kind, null);
        return (barPeriods.isEmpty() ? getPeriods(kind) : barPeriods).contains(period);
    }

    /** The first period that a bar chart of the kind may span. */
    public String getDefaultBarPeriod(String kind) {
        for (Object period : getPeriods(kind)) {
            if (isBarPeriod(kind, String.valueOf(period))) {
                return String.valueOf(period);
            }
        }
        return null;
    }

    public boolean isTimeSeriesOnly(String kind) {
        return list("timeSeriesOnly").contains(kind);
    }

    public boolean isBarChartSupported(String kind, String period) {
        return !isTimeSeriesOnly(kind) && isBarPeriod(kind, period);
    }

    /** The intervals of a chart request of the kind: the period for the bar size, and the bar size. */
    public StringList getIntervals(String kind) {
        StringList intervals = new StringList();
        String barSize = getBarSize(kind);
        String period = HistoryFormat.periodForBarSize(barSize);
        if (period != null) {
            intervals.add(period);
            intervals.add(barSize);
        }
        return intervals;
    }

    public int getIntervalCount() {
        return INTERVAL_COUNT;
    }

    // ---------- data, studies and extras

    public String getDefaultPriceSource(String kind) {
        return textFor("dataSource", kind, DEFAULT_SOURCE);
    }

    public String getDataSource(String kind) {
        return getDefaultPriceSource(kind);
    }

    /** The key under which the chart data of the kind is subscribed: its data source. */
    public String getSubscriptionKey(String kind) {
        return getDefaultPriceSource(kind);
    }

    public String getTimeFormat(String kind) {
        return textFor("timeFormat", kind, DEFAULT_TIME_FORMAT);
    }

    public StringList getStudies(String kind) {
        return listFor("studies", kind, null);
    }

    public boolean hasStudies(String kind) {
        return !getStudies(kind).isEmpty();
    }

    /** Whether studies may be drawn over data of the source (or of the kind). */
    public boolean supportsStudies(String sourceOrKind) {
        return hasStudies(sourceOrKind);
    }

    public boolean isStudiesSupported(String sourceOrKind) {
        return supportsStudies(sourceOrKind);
    }

    public StringList getVolumeKeys(String kind) {
        return listFor("volumeKeys", kind, new String[]{"volume"});
    }

    public VolumeConfig getVolumeConfig(String kind) {
        StringList keys = getVolumeKeys(kind);
        return new VolumeConfig(keys.toStringArray());
    }

    public StringList getAnnotations() {
        return list("annotations");
    }

    public StringList getExtraKeys() {
        return list("extraKeys");
    }

    // ---------- switches

    public boolean isOutsideRth() {
        return m_settings.optBoolean("outsideRth", false);
    }

    public boolean isOrthAllowed() {
        return m_settings.optBoolean("orth", true);
    }

    public boolean supportsOrth() {
        return isOrthAllowed();
    }

    public boolean isHistoricalEnabled() {
        return m_settings.optBoolean("historical", true);
    }

    public boolean isOptionSettingAvailable() {
        return m_settings.optBoolean("optionSettings", false);
    }

    /** How a record's chart is described: in the default form, by its symbol. */
    public String describe(String symbol, HistoryFormat format) {
        return symbol;
    }

    /** The volume columns of a chart. */
    public static class VolumeConfig {
        private final String[] m_columns;

        public VolumeConfig(String[] columns) {
            m_columns = columns;
        }

        public String[] getColumns() {
            return m_columns;
        }
    }
}
