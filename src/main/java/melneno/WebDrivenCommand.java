package melneno;

import org.json.JSONObject;

/**
 * A web app's registration for web-driven messages: the messages of its type that carry its id
 * go to its listener.
 */
public class WebDrivenCommand {

    /** The kinds of web-driven commands; type() is the code that the messages carry. */
    public enum Type {
        BALANCES("bal"),
        BOT("bot"),
        COLUMN("clm"),
        FUNDUMENTALS("fnd"),
        HOMEPAGE("home"),
        IMPACT_EXPLORE("iexp"),
        MFUNDS("mf"),
        OPTION_EXERCISE("oex"),
        OPTION_WIZARD("ow"),
        PERF("prf"),
        PRESETS("prs"),
        TRADING_VIEW_CHART("tvc"),
        TWS_WIDGETS("tww"),
        VIDEO("vid");

        private final String m_type;

        Type(String type) {
            m_type = type;
        }

        public String type() { return m_type; }
    }

    /** Receives the messages meant for the command. */
    public interface Listener {
        void onMessage(JSONObject message);
    }

    private final String m_id;
    private final Listener m_listener;
    private final String m_type;

    public WebDrivenCommand(String id, Listener listener, String type) {
        m_id = id;
        m_listener = listener;
        m_type = type;
    }

    public String id() { return m_id; }

    public String type() { return m_type; }

    /** Hands the message to the listener when it is of this command's type and id; says whether it did. */
    public boolean deliver(String type, String id, JSONObject message) {
        if (m_listener == null || !equal(m_type, type) || !equal(m_id, id)) {
            return false;
        }
        m_listener.onMessage(message);
        return true;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return "WebDrivenCommand[id=" + m_id + ", type=" + m_type + "]";
    }
}
