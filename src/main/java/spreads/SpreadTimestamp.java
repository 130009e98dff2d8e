/*
 * Holds one group's spreads that share a time. fromJson builds it from a reply object, parsing
 * each entry of its elements array through SpreadElement.fromJson and keeping the array order.
 */
package spreads;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The spreads of one group that share a time (ms), in reply order. */
public class SpreadTimestamp {
    private final Long m_time;
    private final List<SpreadElement> m_elements;

    public SpreadTimestamp(Long time, List<SpreadElement> elements) {
        m_time = time;
        m_elements = elements;
    }

    public Long getTime() {
        return m_time;
    }

    public List<SpreadElement> getElements() {
        return m_elements;
    }

    /**
     * Throws JSONException when elements or time is missing; an empty elements array gives an
     * empty list.
     */
    static SpreadTimestamp fromJson(JSONObject o) throws JSONException {
        List<SpreadElement> elements = new ArrayList<>();
        JSONArray array = o.getJSONArray("elements");
        for (int i = 0; i < array.length(); i++) {
            elements.add(SpreadElement.fromJson(array.getJSONObject(i)));
        }
        return new SpreadTimestamp(o.getLong("time"), elements);
    }
}
