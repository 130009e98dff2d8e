package fyi;

import feature.fyi.lib.model.FyiSectionModel;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The configuration of one kind of FYI notification: its kind, whether it is on, whether the user
 * may switch it (visible), its default value text, the bounds of its tunable properties, and its
 * disclaimer with whether the user read it. JSON, as the backend sends and takes it:
 * {"type": {"code", "name", "description"}, "default", "enabled", "on", "visible", "value",
 * "disclaimer", "disclaimerRead", "properties": {code: "min|max[|step]"}}.
 */
public class FyiItem {

    private final FyiSectionModel m_type;
    private final boolean m_default;
    private final Map<DisclaimerId, FyiBounds> m_properties = new LinkedHashMap<>();
    private boolean m_enabled = true;
    private boolean m_on;
    private boolean m_visible = true;
    private String m_value;
    private DisclaimerId m_disclaimerId;
    private boolean m_disclaimerRead;

    public FyiItem(FyiSectionModel type, boolean isDefault) {
        m_type = type;
        m_default = isDefault;
    }

    public static FyiItem fromJson(JSONObject o) throws JSONException {
        JSONObject type = o.optJSONObject("type");
        FyiItem item = new FyiItem(type != null ? FyiSectionModel.fromJson(type) : new FyiSectionModel(o.optString("code"), o.optString("code"), ""),
                o.optBoolean("default"));
        item.m_enabled = o.optBoolean("enabled", true);
        item.m_on = o.optBoolean("on");
        item.m_visible = o.optBoolean("visible", true);
        item.m_value = o.optString("value", null);
        String disclaimer = o.optString("disclaimer", null);
        item.m_disclaimerId = disclaimer != null ? new DisclaimerId(disclaimer) : null;
        item.m_disclaimerRead = o.optBoolean("disclaimerRead");
        JSONObject properties = o.optJSONObject("properties");
        if (properties != null) {
            for (Iterator it = properties.keys(); it.hasNext(); ) {
                String code = (String) it.next();
                item.m_properties.put(new DisclaimerId(code), new FyiBounds(properties.getString(code)));
            }
        }
        return item;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("type", m_type.toJson());
        o.put("default", m_default);
        o.put("enabled", m_enabled);
        o.put("on", m_on);
        o.put("visible", m_visible);
        o.putOpt("value", m_value);
        o.putOpt("disclaimer", m_disclaimerId != null ? m_disclaimerId.getCode() : null);
        o.put("disclaimerRead", m_disclaimerRead);
        JSONObject properties = new JSONObject();
        for (Map.Entry<DisclaimerId, FyiBounds> e : m_properties.entrySet()) {
            properties.put(e.getKey().getCode(), e.getValue().encode());
        }
        o.put("properties", properties);
        return o;
    }

    public FyiSectionModel getType() {
        return m_type;
    }

    public FyiSectionModel type() {
        return m_type;
    }

    /** The bounds of the tunable properties, by property code; the map may be filled. */
    public Map<DisclaimerId, FyiBounds> getProperties() {
        return m_properties;
    }

    public Map<DisclaimerId, FyiBounds> properties() {
        return m_properties;
    }

    public boolean isDefault() {
        return m_default;
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    public boolean isOn() {
        return m_on;
    }

    public void setOn(boolean on) {
        m_on = on;
    }

    public boolean isVisible() {
        return m_visible;
    }

    public String getValue() {
        return m_value;
    }

    public DisclaimerId getDisclaimerId() {
        return m_disclaimerId;
    }

    public boolean isDisclaimerRead() {
        return m_disclaimerRead;
    }

    public void setDisclaimerRead(boolean read) {
        m_disclaimerRead = read;
    }

    @Override
    public String toString() {
        return "FyiItem[" + m_type + " on=" + m_on + " default=" + m_default + "]";
    }
}
