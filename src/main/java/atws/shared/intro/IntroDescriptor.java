package atws.shared.intro;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An intro (a hint shown once for a feature), identified by its name, with whether it is still to be shown. Its
 * state is stored as JSON ({"ID": name, "ENABLED": bool}).
 */
public abstract class IntroDescriptor {

    private final String m_id;
    private boolean m_enabled = true;

    protected IntroDescriptor(String id) {
        m_id = id;
    }

    public String getId() {
        return m_id;
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    public void setEnabled(boolean enabled) {
        m_enabled = enabled;
    }

    /** The stored state; null for an intro without id (nothing to store it under). */
    public JSONObject toJsonObject() throws JSONException {
        if (m_id == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("ID", m_id);
        json.put("ENABLED", m_enabled);
        return json;
    }

    public void fromJsonObject(JSONObject json) throws JSONException {
        setEnabled(json.getBoolean("ENABLED"));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + m_id + (m_enabled ? "" : ", shown") + "]";
    }
}
