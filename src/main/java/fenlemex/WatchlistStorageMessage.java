package fenlemex;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The watchlist storage messages: what a request does with the stored watchlists, and how a
 * stored watchlist row is identified by its JSON (e.g. {"CONIDEX":"265598@SMART"}).
 */
public class WatchlistStorageMessage {

    /** What a watchlist storage request does. */
    public enum WatchlistStorageAction {
        GET_AND_SUBSCRIBE;

        /** The request that loads the first list of watchlists. */
        public boolean initialListAction() {
            return this == GET_AND_SUBSCRIBE;
        }

        /** The requests whose answer holds the whole list, so its hash is kept. */
        public boolean saveHashValue() {
            return this == GET_AND_SUBSCRIBE;
        }
    }

    /** The kinds of watchlist rows, each named in the row's JSON by its parameter. */
    public enum WatchlistRowType {
        CONIDEX("CONIDEX");

        private final String m_jsonParamName;

        WatchlistRowType(String jsonParamName) {
            m_jsonParamName = jsonParamName;
        }

        public String jsonParamName() {
            return m_jsonParamName;
        }

        /** Rows of a kind other than contracts are kept in the watchlist but not shown. */
        public boolean isHidden() {
            return this != CONIDEX;
        }

        /** The name of such a row: what its storage key holds after its type. */
        public String createDescription(String storageKey) {
            String prefix = m_jsonParamName + ":";
            return storageKey != null && storageKey.startsWith(prefix) ? storageKey.substring(prefix.length()) : storageKey;
        }
    }

    /** The type of the row whose JSON names its parameter, or null. */
    public static WatchlistRowType rowTypeOf(JSONObject json) {
        if (json == null) {
            return null;
        }
        for (WatchlistRowType type : WatchlistRowType.values()) {
            if (json.has(type.jsonParamName())) {
                return type;
            }
        }
        return null;
    }

    public static WatchlistRowType rowTypeFromJson(String json) {
        if (json == null || json.length() == 0) {
            return null;
        }
        try {
            return rowTypeOf(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The key that the row is stored under: its type and its value, e.g. "CONIDEX:265598@SMART";
     * a row of no known type is keyed by its whole JSON.
     */
    public static String createStorageKey(WatchlistRowType type, String json) {
        if (type == null) {
            return json;
        }
        try {
            return type.jsonParamName() + ":" + new JSONObject(json).optString(type.jsonParamName());
        } catch (JSONException e) {
            return json;
        }
    }
}
