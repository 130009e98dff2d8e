package optionchain;

import org.json.JSONObject;

/**
 * One expiration of an option chain: its id (the key of its page), date, whether it is a regular (monthly) one, its
 * trading class and whether the user may trade it.
 */
public class OptionExpiration {
    private final String m_id;
    private final String m_date;
    private final boolean m_regular;
    private final String m_tradingClass;
    private final boolean m_available;

    public OptionExpiration(String id, String date, boolean regular, String tradingClass, boolean available) {
        m_id = id;
        m_date = date;
        m_regular = regular;
        m_tradingClass = tradingClass;
        m_available = available;
    }

    static OptionExpiration fromJson(JSONObject json) {
        String id = json.optString("id");
        return new OptionExpiration(id, json.optString("date", id), json.optBoolean("regular", true),
                json.optString("tradingClass", null), json.optBoolean("available", true));
    }

    public String getId() {
        return m_id;
    }

    public String getKey() {
        return m_id;
    }

    public String getDate() {
        return m_date;
    }

    public boolean getRegular() {
        return m_regular;
    }

    public String getTradingClass() {
        return m_tradingClass;
    }

    public boolean isAvailable() {
        return m_available;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OptionExpiration && m_id.equals(((OptionExpiration) o).m_id);
    }

    @Override
    public int hashCode() {
        return m_id.hashCode();
    }

    @Override
    public String toString() {
        return m_date;
    }
}
