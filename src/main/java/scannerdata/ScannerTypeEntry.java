/*
 * Holds one scanner subscription's parameters and turns them to and from JSON. getDefinition
 * writes the instrument, the optional location, code and options, and the filters as an object
 * keyed by filter code. fromJson reads that shape back, and ScannerManager stores it with the name
 * added. Every field except the instrument can change after construction.
 */
package scannerdata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a scanner subscription asks for: the instrument, the location (market), the scanner type
 * code, the filters (SubscriptionEntry, key and value) and options; the name shows it to the user.
 * Its JSON definition is what a scanner page stores.
 */
public class ScannerTypeEntry {
    private String m_name;
    private final String m_instrument;
    private String m_location;
    private String m_code;
    private String m_options;
    private List m_filters = Collections.emptyList();

    public ScannerTypeEntry(String instrument) {
        m_instrument = instrument;
    }

    public ScannerTypeEntry(String name, String instrument, String scannerTypeCode, String typeCode, List filters) {
        m_name = name;
        m_instrument = instrument;
        // A non-null typeCode wins over scannerTypeCode; both feed the same code field.
        m_code = typeCode != null ? typeCode : scannerTypeCode;
        setFilters(filters);
    }

    /** Reads a definition written by getDefinition. */
    public static ScannerTypeEntry fromJson(String name, JSONObject json) throws JSONException {
        ScannerTypeEntry entry = new ScannerTypeEntry(json.getString("instrument"));
        entry.m_name = name;
        // Keys absent from the JSON come back null, which matches getDefinition, whose putOpt
        // calls leave out null values.
        entry.m_location = json.optString("location", null);
        entry.m_code = json.optString("code", null);
        entry.m_options = json.optString("options", null);
        JSONObject filters = json.optJSONObject("filters");
        List list = new ArrayList();
        if (filters != null) {
            for (Iterator<String> it = filters.keys(); it.hasNext(); ) {
                String key = it.next();
                list.add(new SubscriptionEntryImpl(key, filters.getString(key)));
            }
        }
        entry.m_filters = list;
        return entry;
    }

    /** The definition as JSON: instrument, location, code, options and the filters by key. */
    public JSONObject getDefinition() {
        try {
            JSONObject json = new JSONObject();
            json.put("instrument", m_instrument);
            json.putOpt("location", m_location);
            json.putOpt("code", m_code);
            json.putOpt("options", m_options);
            JSONObject filters = new JSONObject();
            // Filters are keyed by code, so two filters with the same code keep only the later
            // value, and fromJson then returns just one filter for that code.
            for (Object o : m_filters) {
                SubscriptionEntry filter = (SubscriptionEntry) o;
                filters.put(filter.getCode(), filter.getLabel());
            }
            json.put("filters", filters);
            return json;
        } catch (JSONException e) {
            // A JSONException is rethrown unchecked, so callers such as serialize and toString
            // need no catch.
            throw new IllegalStateException(e);
        }
    }

    public JSONObject getDescription() {
        return getDefinition();
    }

    public String getName() { return m_name; }

    public void setName(String name) { m_name = name; }

    public String getInstrument() { return m_instrument; }

    public String getLocation() { return m_location; }

    public void setLocation(String location) { m_location = location; }

    /** The scanner type code. */
    public String getCode() { return m_code; }

    public void setTypeCode(String code) { m_code = code; }

    public void setScannerTypeCode(String code) { m_code = code; }

    public String getOptions() { return m_options; }

    public void setOptions(String options) { m_options = options; }

    public List getFilters() { return m_filters; }

    public void setFilters(List filters) {
        // The list is copied, so later changes to the caller's list don't reach this entry; null
        // gives the shared empty list, which can't be modified.
        m_filters = filters == null ? Collections.emptyList() : new ArrayList(filters);
    }

    public void setSubscriptions(List filters) {
        setFilters(filters);
    }

    @Override
    public String toString() {
        return "ScannerTypeEntry[" + m_name + " " + getDefinition() + "]";
    }
}
