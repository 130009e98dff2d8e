package melneno;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The custom part of a web-driven command's payload. fill runs every hook in turn; a subclass
 * overrides the hook that adds its own block.
 */
public class CustomDataFiller {
    private final String m_type;
    private final String m_data;

    public CustomDataFiller(String type, String data) {
        this(type, data, null);
    }

    /** A filler for the web app that the host (its WebDrivenHost) shows. */
    public CustomDataFiller(Object host, String data) {
        this(null, data, host);
    }

    private CustomDataFiller(String type, String data, Object host) {
        m_type = type;
        m_data = data;
        m_host = host;
    }

    private final Object m_host;

    /** The host of the web app this filler is for; null when made by type. */
    public Object host() { return m_host; }

    /** The request type or version that this filler was made for. */
    public String type() { return m_type; }

    public String data() { return m_data; }

    /** Fills the payload: every hook below, in this order. */
    public void fill(JSONObject payload) throws JSONException {
        fillData(payload);
        fillCustomData(payload);
        fillJson(payload);
        putExtrasToPayload(payload);
        JSONArray tools = getSupportedTools();
        if (tools != null) {
            payload.put("SUPPORTED_TOOLS", tools);
        }
    }

    /** The tools that the app can open for this command's answer; none by default. */
    public JSONArray getSupportedTools() {
        return null;
    }

    public void fillData(JSONObject payload) throws JSONException {
    }

    public void fillCustomData(JSONObject payload) throws JSONException {
    }

    public void fillJson(JSONObject payload) throws JSONException {
    }

    public void putExtrasToPayload(JSONObject payload) throws JSONException {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + m_type + ", data=" + m_data + "]";
    }
}
