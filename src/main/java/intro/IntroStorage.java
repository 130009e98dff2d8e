/*
 * Keeps intro descriptor state as JSON records in a concurrent map keyed by each record's "ID"
 * string. loadRecords rebuilds the map from a stored document's "RECORDS" array, and toJson writes
 * the map back in that same shape. applyDescriptors copies matching records into descriptors, and
 * saveDescriptors replaces the map with the descriptors' current JSON. Loading, saving and
 * serializing all lock the map, so toJson never reads a half-rebuilt map.
 */
package intro;

import atws.shared.intro.IntroDescriptor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import text.StringUtils;

import utils.Logger;

import storage.Encodable;
import storage.PersistentItem;

/**
 * Intro data Storage.
 *
 */
public class IntroStorage implements Encodable, PersistentItem {
    public static final Logger log = new Logger("IntroStorage");

    public final Map<String, JSONObject> records = new ConcurrentHashMap<String, JSONObject>(); // keyed by record "ID"


    /**
     * Always returns an object that holds a "RECORDS" array. Null or empty input quietly gives
     * {"RECORDS":[]}. Malformed text, or a missing or non-array RECORDS, is logged and replaced,
     * and the other keys of a valid object are kept. For example, {"X":1} gives
     * {"X":1,"RECORDS":[]}.
     */
    public final JSONObject parseJson(String data) {
        boolean isEmpty = StringUtils.isEmpty(data);
        JSONObject json;
        try {
            json = isEmpty ? new JSONObject() : new JSONObject(data);
        } catch (JSONException e) {
            if (!isEmpty) {
                log.err("Failed to parse JSON!", e);
            }
            json = new JSONObject();
        }
        try {
            json.getJSONArray("RECORDS");
        } catch (JSONException e) {
            if (!isEmpty) {
                log.err("Failed to parse JSON RECORDS!", e);
            }
            try {
                json.put("RECORDS", new JSONArray());
            } catch (JSONException ignored) {
            }
        }
        return json;
    }

    /**
     * Descriptors with no stored record are left as they are. A record that fails to load is
     * logged, and the remaining descriptors still load.
     */
    public void applyDescriptors(List /* <IntroDescriptor> */ descriptors) {
        for (Object descriptor : descriptors) {
            IntroDescriptor id = (IntroDescriptor) descriptor;
            JSONObject json = records.get(id.getId());
            if (json != null) {
                try {
                    id.fromJsonObject(json);
                } catch (JSONException e) {
                    log.err("Failed to load descriptor JSON!", e);
                }
            }
        }
    }

    public void saveDescriptors(List /* <IntroDescriptor> */ descriptors) {
        synchronized (records) {
            // Clearing first drops records for descriptors no longer in the list. When two
            // descriptors share an ID, the later one wins.
            records.clear();
            for (Object descriptor : descriptors) {
                try {
                    JSONObject data = ((IntroDescriptor) descriptor).toJsonObject();
                    if (data != null) {
                        records.put(data.getString("ID"), data);
                    }
                } catch (JSONException e) {
                    // A descriptor whose JSON lacks "ID" is skipped, and the others are still
                    // saved.
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    public void loadRecords(String data) {
        synchronized (records) {
            records.clear();
            // Empty data leaves the map empty.
            if (StringUtils.isEmpty(data)) {
                return;
            }
            // parseJson supplies an empty RECORDS array when none exists, so such a document loads
            // no records.
            JSONArray json = parseJson(data).optJSONArray("RECORDS");
            int len = json.length();
            for (int i = 0; i < len; ++i) {
                try {
                    JSONObject record = json.getJSONObject(i);
                    // Entries that are not objects or lack an ID are logged and skipped. When IDs
                    // repeat, the later entry replaces the earlier one.
                    records.put(record.getString("ID"), record);
                } catch (JSONException e) {
                    log.err("Record decode failed!", e);
                }
            }
        }
    }

    @Override
    public String toJson() {
        // parseJson(null) yields a fresh {"RECORDS":[]} skeleton. Records follow the map's
        // iteration order, not the order they were loaded in.
        JSONObject out = parseJson(null);
        synchronized (records) {
            JSONArray arr = out.optJSONArray("RECORDS");
            for (Object record : records.values()) {
                arr.put(record);
            }
        }
        return out.toString();
    }
}
