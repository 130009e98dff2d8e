/*
 * Lists the attach choices, each with a stable key and a display string, and finds a choice by
 * either one.
 */
package atws.shared.activity.orders;

import app.resources2.ResourceStrings;
import resources.StringIds;
import text.StringUtils;

public enum AttachOrderType {
    NONE("none", StringIds.attach_none),
    PROFIT_TAKER("profit_taker", StringIds.profit_taker),
    STOP_LOSS("stop_loss", StringIds.stop_loss),
    BRACKET("bracket", StringIds.bracket);

    private String m_key;
    private String m_string;

    private AttachOrderType(String key, int id) {
        m_key = key;
        // The display string is resolved once, when the constant is created.
        m_string = ResourceStrings.getString(id);
    }

    public String key() { return m_key; }

    public String string() { return m_string; }

    /**
     * Null or empty input gives null. Otherwise the first constant whose key or display string
     * equals the input wins, and no match gives null.
     */
    public static AttachOrderType get(String keyOrString) {

        if (StringUtils.isEmpty(keyOrString)) {
            return null;
        }

        for (AttachOrderType type : values()) {
            if (type.key().equals(keyOrString) || type.string().equals(keyOrString)) {
                return type;
            }
        }
        return null;
    }
}
