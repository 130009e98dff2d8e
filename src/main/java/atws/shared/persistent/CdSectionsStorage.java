/*
 * Keeps the contract details layout as three parts: an ordered set of section ids, an ordered set
 * of dispensable ids, and an ordered map from section to its shown flag. serialize joins each set
 * with commas, writes the map as "id=flag" pairs, and stores the three strings under their keys in
 * one MapBackedStorage string; load reads that string back. Every accessor is synchronized and
 * copies collections in or out, so callers never get the live sets or map.
 */
package atws.shared.persistent;

import text.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * The user's layout of the contract details sections: their order, the ones the user may hide (dispensable) and the
 * mapping of sections to their server ids; stored as one string in the user's storage.
 */
public class CdSectionsStorage {
    private static final String ORDER = "order";
    private static final String DISPENSABLE = "dispensable";
    private static final String MAPPING = "mapping";
    private static final String SET_SEPARATOR = ",";

    private LinkedHashSet m_order = new LinkedHashSet();
    private LinkedHashSet m_dispensable = new LinkedHashSet();
    private static final String ENTRY_SEPARATOR = "=";
    /** Section -> shown, in the user's order (an AppSettings, or its id after a load -> Boolean). */
    private Map m_mapping = new LinkedHashMap();

    public synchronized LinkedHashSet getOrder() {
        return new LinkedHashSet(m_order);
    }

    public synchronized void setOrder(LinkedHashSet order) {
        // A null order becomes empty, and copying keeps the caller's later changes out of the
        // stored order.
        m_order = order == null ? new LinkedHashSet() : new LinkedHashSet(order);
    }

    public synchronized LinkedHashSet getDispensable() {
        return new LinkedHashSet(m_dispensable);
    }

    public synchronized void setDispensable(LinkedHashSet dispensable) {
        m_dispensable = dispensable == null ? new LinkedHashSet() : new LinkedHashSet(dispensable);
    }

    public synchronized Map getMapping() {
        return Collections.unmodifiableMap(new LinkedHashMap(m_mapping));
    }

    public synchronized void setMapping(Map mapping) {
        m_mapping = mapping == null ? new LinkedHashMap() : new LinkedHashMap(mapping);
    }

    public synchronized String serialize() {
        StringBuilder mapping = new StringBuilder();
        for (Object o : m_mapping.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            String id = String.valueOf(e.getKey());
            // The key is written through String.valueOf, so an AppSettings key gives its id
            // through toString. Any value but Boolean.TRUE, null included, is written as false:
            // {pos=true, md=null} becomes "pos=true,md=false".
            mapping.append(mapping.length() > 0 ? SET_SEPARATOR : "").append(id).append(ENTRY_SEPARATOR).append(Boolean.TRUE.equals(e.getValue()));
        }
        Map all = new HashMap();
        // Elements must be Strings with no comma, since load splits the joined string on commas.
        all.put(ORDER, String.join(SET_SEPARATOR, (Iterable<String>) m_order));
        all.put(DISPENSABLE, String.join(SET_SEPARATOR, (Iterable<String>) m_dispensable));
        all.put(MAPPING, mapping.toString());
        MapBackedStorage outer = new MapBackedStorage();
        outer.fromMap(all);
        return outer.serialize();
    }

    /** Replaces the layout with the stored one. */
    public synchronized void load(String value) {
        MapBackedStorage outer = new MapBackedStorage();
        outer.decode(value);
        Map all = outer.toMap();
        // A missing key gives null, which split turns into an empty set, so an empty stored value
        // loads an empty layout.
        m_order = split((String) all.get(ORDER));
        m_dispensable = split((String) all.get(DISPENSABLE));
        m_mapping = new LinkedHashMap();
        // After a load, the map's keys are id strings, not AppSettings.
        for (Object o : split((String) all.get(MAPPING))) {
            String entry = (String) o;
            // The split is at the last "=", so "a=b=true" maps "a=b" to true. Entries with no "="
            // or a leading "=" are skipped, and Boolean.valueOf reads anything but "true" (in any
            // case) as false.
            int eq = entry.lastIndexOf(ENTRY_SEPARATOR);
            if (eq > 0) {
                m_mapping.put(entry.substring(0, eq), Boolean.valueOf(entry.substring(eq + 1)));
            }
        }
    }

    private static LinkedHashSet split(String joined) {
        LinkedHashSet set = new LinkedHashSet();
        if (StringUtils.isNotEmpty(joined)) {
            for (String s : joined.split(SET_SEPARATOR)) {
                // Empty pieces, as from ",,", are dropped.
                if (!s.isEmpty()) {
                    set.add(s);
                }
            }
        }
        return set;
    }
}
