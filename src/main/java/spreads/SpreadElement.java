package spreads;

import app.sync.KeyedList;
import futures.FutureContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One future spread of a spreads reply ("FS"): the spread contract and whether it is active
 * (tradable now).
 */
public class SpreadElement extends FutureContract {
    private final boolean m_active;

    public SpreadElement(String conid, String description, Date firstDate, Date lastDate, String lDesc, String rDesc, boolean active) {
        super(conid, description, firstDate, lastDate, lDesc, rDesc);
        m_active = active;
    }

    public boolean isActive() {
        return m_active;
    }

    static SpreadElement fromJson(JSONObject o) throws JSONException {
        return new SpreadElement(o.getString("conid"), o.optString("description", ""), new Date(o.getLong("firstDate")),
                new Date(o.getLong("lastDate")), o.optString("lDesc", null), o.optString("rDesc", null), o.optBoolean("active", true));
    }

    /**
     * The groups of a spreads reply: a JSON array of {"items": [...], "timestamps": [{"time": ms, "elements":
     * [{"conid", "description", "firstDate" ms, "lastDate" ms, "lDesc", "rDesc", "active"}]}]}, each group a
     * KeyedList of its SpreadTimestamps and its items.
     */
    public static List<KeyedList> parseGroups(String json) throws JSONException {
        JSONArray groups = new JSONArray(json);
        List<KeyedList> result = new ArrayList<>();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            List<SpreadTimestamp> timestamps = new ArrayList<>();
            JSONArray ts = group.getJSONArray("timestamps");
            for (int j = 0; j < ts.length(); j++) {
                timestamps.add(SpreadTimestamp.fromJson(ts.getJSONObject(j)));
            }
            List<String> items = new ArrayList<>();
            JSONArray it = group.optJSONArray("items");
            for (int j = 0; it != null && j < it.length(); j++) {
                items.add(it.getString(j));
            }
            result.add(new KeyedList(timestamps, items));
        }
        return result;
    }
}
