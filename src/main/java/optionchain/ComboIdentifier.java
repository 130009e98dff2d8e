package optionchain;

import org.json.JSONObject;

/**
 * The combination that the backend made of chosen legs: its conid@exchange and description.
 */
public class ComboIdentifier {
    private final String m_conidEx;
    private final String m_description;

    public ComboIdentifier(String conidEx, String description) {
        m_conidEx = conidEx;
        m_description = description;
    }

    static ComboIdentifier fromJson(JSONObject json) {
        return new ComboIdentifier(json.optString("conidex"), json.optString("description"));
    }

    public String getConidEx() {
        return m_conidEx;
    }

    public String getDescription() {
        return m_description;
    }
}
