package ui.dialog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.tagging.FieldTags;

import orders.OrderSubscriptionMessage;

import text.StringUtils;

/**
 * The answers to order cancels, by the id they came under: the server's message for the user (the name) and its
 * failure list (the description). Order message dialogs show an answered id with these texts, and a confirm dialog
 * keeps the acknowledgement of such an id.
 */
public final class OrderCancelResult {

    private static final Map<String, Entry> RESULTS = new ConcurrentHashMap<>();

    private OrderCancelResult() {
    }

    /** Keeps a cancel's answer (ConnectionController.sendOrderCancel hands each one here); one without an id is not kept. */
    public static void onAnswer(OrderSubscriptionMessage answer) {
        String id = FieldTags.ID.readFrom(answer);
        if (StringUtils.isNotEmpty(id)) {
            RESULTS.put(id, new Entry(answer.getSecondaryKey(), answer.getPrimaryKey()));
        }
    }

    /** The answer kept for the id, null for an id that no cancel answered. */
    public static Entry lookup(String symbol) {
        return symbol == null ? null : RESULTS.get(symbol);
    }

    public static final class Entry {
        private final String m_name;
        private final String m_description;

        Entry(String name, String description) {
            m_name = name;
            m_description = description;
        }

        public String getName() {
            return m_name;
        }

        public String getDescription() {
            return m_description;
        }
    }
}
