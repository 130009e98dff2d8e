package feature.fyi.lib.model;

import org.json.JSONObject;

/**
 * One FYI notification of the user: its id, kind (the code of its FyiSectionModel), title, text,
 * time (milliseconds), the id of its disclaimer (null: none) and whether the user read it.
 */
public class FYINotification {

    private final String m_id;
    private final String m_code;
    private final String m_title;
    private final String m_text;
    private final long m_time;
    private final String m_disclaimerId;
    private boolean m_read;

    public FYINotification(String id, String code, String title, String text, long time, String disclaimerId, boolean read) {
        m_id = id;
        m_code = code;
        m_title = title;
        m_text = text;
        m_time = time;
        m_disclaimerId = disclaimerId;
        m_read = read;
    }

    /** From the backend's {"id", "code", "title", "text", "time", "disclaimer", "read"}. */
    public static FYINotification fromJson(JSONObject o) {
        return new FYINotification(o.optString("id"), o.optString("code", null), o.optString("title", ""), o.optString("text", ""),
                o.optLong("time"), o.optString("disclaimer", null), o.optBoolean("read"));
    }

    public String getId() {
        return m_id;
    }

    public String getCode() {
        return m_code;
    }

    public String getTitle() {
        return m_title;
    }

    public String getText() {
        return m_text;
    }

    /** The notification has a text beyond its title (the details an opened row shows). */
    public boolean hasDetails() {
        return m_text != null && !m_text.isEmpty();
    }

    public long getTime() {
        return m_time;
    }

    public String getDisclaimerId() {
        return m_disclaimerId;
    }

    public boolean isRead() {
        return m_read;
    }

    public void setRead(boolean read) {
        m_read = read;
    }

    @Override
    public String toString() {
        return "FYINotification[" + m_id + " " + m_code + " " + m_title + "]";
    }
}
