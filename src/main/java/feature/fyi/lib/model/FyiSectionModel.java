package feature.fyi.lib.model;

import org.json.JSONObject;

/**
 * A kind of FYI notification that the user may switch on or off and tune (e.g. "TP", trade
 * notifications): its code, name and description as the backend gives them.
 */
public class FyiSectionModel {

    private final String m_code;
    private final String m_name;
    private final String m_description;

    public FyiSectionModel(String code, String name, String description) {
        m_code = code;
        m_name = name;
        m_description = description;
    }

    /** From the backend's {"code", "name", "description"}. */
    public static FyiSectionModel fromJson(JSONObject o) {
        return new FyiSectionModel(o.optString("code"), o.optString("name", o.optString("code")), o.optString("description", ""));
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("code", m_code).put("name", m_name).put("description", m_description);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    public String getCode() {
        return m_code;
    }

    public String code() {
        return m_code;
    }

    public String name() {
        return m_name;
    }

    public String description() {
        return m_description;
    }

    @Override
    public String toString() {
        return "FyiSectionModel[" + m_code + "]";
    }
}
