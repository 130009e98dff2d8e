/*
 * Turns a reply message to a filter request into filter groups and hands them to a
 * BondFilteringListener, either as onFilters or as one onFailure. Each parsed group gets the blank
 * choice EMPTY_FILTER ahead of the values from the JSON payload. The static helpers then work with
 * those groups. findTradableFilter picks the USD entry from the group matching
 * NON_TRADABLE_FILTER. createFilterJson writes chosen values into request JSON. findFilterValue
 * reads one column's choice back out of such JSON. Because FilterValue equality uses only the
 * value and FilterGroup equality uses only the id, List.indexOf can locate these constants inside
 * server-built lists.
 */
package contract;

import callbacks.HeartbeatCallback;

import com.connection.fix.FixUtils;

import app.resources2.ResourceStrings;

import messages.FixMessage;

import resources.StringIds;

import app.tagging.FieldTags;

import text.StringUtils;

import utils.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BondFilteringCommand implements HeartbeatCallback {

    private static final String TEMP_USD_STRING = "USD";
    public static final FilterValue USD_FILTER = new FilterValue(TEMP_USD_STRING, TEMP_USD_STRING);
    /**
     * Used as a search key for List.indexOf. FilterGroup equality compares ids only, so its empty
     * value list plays no part.
     */
    public static final FilterGroup NON_TRADABLE_FILTER = new FilterGroup("5", "5", Collections.emptyList());
    /**
     * This blank choice leads every parsed group, and createFilterJson leaves it out of request
     * JSON.
     */
    public static final FilterValue EMPTY_FILTER = new FilterValue(FixUtils.EMPTY_VALUE, ResourceStrings.getString(StringIds.emptyFilterText));

    public final BondFilteringListener callback;

    public BondFilteringCommand(BondFilteringListener callback) {
        this.callback = callback;
    }

    @Override
    public void process(FixMessage m) {
        // Treated as a failure only when the result flag is present and false. With the flag
        // absent, parsing goes ahead as if the request succeeded.
        if (FieldTags.RESULT_OK.isPresent(m.getFields()) && !FieldTags.RESULT_OK.isTrue(m.getFields())) {
            callback.onFailure(FieldTags.ERROR_TEXT.extract(m.getFields()));
            return;
        }

        String json = FieldTags.JSON_RESPONSE.extract(m.getFields());
        List<FilterGroup> filters = new ArrayList<>();
        boolean includeNonTradable;
        try {
            // Malformed JSON throws here. The catch below turns that into onFailure.
            JSONObject jsonObject = new JSONObject(json);
            // optBoolean yields false when the key is absent.
            includeNonTradable = jsonObject.optBoolean("has_non_tradable");

            JSONArray filterArray = jsonObject.optJSONArray("filters");
            // With no "filters" array, onFilters receives an empty list rather than a failure.
            if (filterArray != null) {
                for (int i = 0; i < filterArray.length(); i++) {
                    JSONObject filterObj = filterArray.getJSONObject(i);

                    String id = filterObj.optString("column_id");
                    String displayText = filterObj.optString("display_text");

                    // getJSONArray throws if a group lacks "filtering_values". That aborts the
                    // whole parse into onFailure instead of skipping the one group.
                    JSONArray filterValueArray = filterObj.getJSONArray("filtering_values");
                    List<FilterValue> values = new ArrayList<>();
                    // A group with n server values therefore holds n + 1 entries, with the blank
                    // choice at index 0.
                    values.add(EMPTY_FILTER);

                    for (int j = 0; j < filterValueArray.length(); j++) {
                        JSONObject filterValueObj = filterValueArray.getJSONObject(j);

                        String value = filterValueObj.optString("value");
                        String text = filterValueObj.optString("text");

                        // Each value carries its column id, so createFilterJson can emit it as
                        // "col_id".
                        values.add(new FilterValue(value, text, id));
                    }

                    filters.add(new FilterGroup(id, displayText, values));
                }
            }
        } catch (Exception e) {
            // Groups parsed so far are discarded. The listener gets exactly one onFailure, and
            // onFilters is not called.
            Logger2.logException("BondFilteringCommand.process failed", e);
            callback.onFailure(ResourceStrings.getString(StringIds.requestFailedText));
            return;
        }

        callback.onFilters(filters, includeNonTradable);
    }

    /**
     * Pairs a selectable value with its display text and the column it belongs to. Equality
     * ignores text and column, so USD_FILTER matches any entry whose value is "USD" in any group.
     */
    public static class FilterValue {
        public final Object value;
        public final String text;
        public final String columnId;

        public FilterValue(Object value, String text) {
            // Leaves columnId null, as in the constant filters.
            this(value, text, null);
        }

        public FilterValue(Object value, String text, String columnId) {
            this.value = value;
            this.text = text;
            this.columnId = columnId;
        }

        public Object getSelectedValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            return StringUtils.areEqual(((FilterValue) o).value, value);
        }

        @Override
        public String toString() {
            // Shows the display text when present, otherwise the raw value.
            return StringUtils.isNotNull(text) ? text : String.valueOf(value);
        }
    }

    /**
     * Holds a named filter column and its choices. Equality compares only the id.
     */
    public static class FilterGroup {
        public final String id;
        public final String displayText;
        public final List<FilterValue> values;

        public FilterGroup(String id, String displayText, List<FilterValue> values) {
            this.id = id;
            this.displayText = displayText;
            // Copies the list passed in, so later changes to the caller's list do not reach the
            // group. getValues, however, returns this internal list itself.
            this.values = new ArrayList<>(values);
        }

        public String getId() {
            return id;
        }

        public String getDisplayText() {
            return displayText;
        }

        public List<FilterValue> getValues() {
            return values;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            return StringUtils.stringsEqual(((FilterGroup) o).id, id);
        }
    }

    public interface BondFilteringListener {
        void onFilters(List<FilterGroup> filters, boolean includeNonTradable);

        void onFailure(String msg);
    }

    /**
     * Returns a one-element list holding the USD entry of the group equal to NON_TRADABLE_FILTER
     * (id "5"). It returns null when the input is empty, that group is absent, the group is empty,
     * or it has no "USD" value. Example: groups [id "3", id "5" with [EMPTY, USD, EUR]] give index
     * 1, then uidx 1, then [USD].
     */
    public static List<FilterValue> findTradableFilter(List<FilterGroup> filters) {
        if (Logger2.isEmpty(filters)) {
            return null;
        }

        int index = filters.indexOf(BondFilteringCommand.NON_TRADABLE_FILTER);
        if (index < 0) {
            return null;
        }

        List<FilterValue> tradables = filters.get(index).getValues();
        if (Logger2.isEmpty(tradables)) {
            return null;
        }

        int uidx = tradables.indexOf(BondFilteringCommand.USD_FILTER);
        if (uidx < 0) {
            return null;
        }

        List<FilterValue> result = new ArrayList<>();
        // Returns the group's own entry, with its column id, rather than the USD_FILTER constant.
        result.add(tradables.get(uidx));
        return result;
    }

    /**
     * A null flag omits "include_non_tradable", and an empty or null list omits "filter_values".
     * Any error returns null instead of a partial object. Example: [EMPTY, value "AA" in column
     * "7"] gives {"filter_values":[{"col_id":"7","selected_value":"AA"}]}.
     */
    public static JSONObject createFilterJson(Boolean includeNoTradable, List<FilterValue> filterValues) {
        JSONObject json = new JSONObject();
        try {
            if (includeNoTradable != null) {
                json.put("include_non_tradable", includeNoTradable);
            }

            if (!Logger2.isEmpty(filterValues)) {
                JSONArray jsonArray = new JSONArray();
                json.put("filter_values", jsonArray);

                for (FilterValue filterValue : filterValues) {
                    // Leaves out the blank choice, so "no selection" sends nothing for that
                    // column.
                    if (StringUtils.areEqual(filterValue, BondFilteringCommand.EMPTY_FILTER)) {
                        continue;
                    }

                    JSONObject obj = new JSONObject();
                    jsonArray.put(obj);

                    // org.json's put removes the key when given null, so a value without a column
                    // id produces an entry lacking "col_id".
                    obj.put("col_id", filterValue.columnId);
                    obj.put("selected_value", filterValue.value);
                }
            }
        } catch (Exception e) {
            Logger2.logException("contract.BondFilteringCommand.createFilterJson", e);
            json = null;
        }
        return json;
    }

    /**
     * Scans "filter_values" for the first entry whose "col_id" equals columnID. It rebuilds a
     * FilterValue that uses the selected value as its text too, because the JSON keeps no display
     * text. A null JSON, a missing array, no match or a parse error all leave the EMPTY_FILTER
     * default.
     */
    public static FilterValue findFilterValue(String columnID, JSONObject filterJson) {
        FilterValue result = BondFilteringCommand.EMPTY_FILTER;

        try {
            JSONArray filterValues = null;
            if (filterJson != null) {
                filterValues = filterJson.optJSONArray("filter_values");
            }

            if (filterValues != null) {
                for (int i = 0; i < filterValues.length(); i++) {
                    JSONObject obj = filterValues.getJSONObject(i);
                    String id = obj.optString("col_id");

                    if (StringUtils.stringsEqual(id, columnID)) {
                        String value = obj.optString("selected_value");
                        result = new FilterValue(value, value, columnID);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger2.logException("contract.BondFilteringCommand.findFilterValue", e);
        }

        return result;
    }
}
