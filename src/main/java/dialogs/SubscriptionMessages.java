package dialogs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import subscription.SubscriptionEntry;

/**
 * The subscription entries whose text an asynchronous message of the same id shows, kept by id.
 */
public class SubscriptionMessages {

    private static final Map<String, SubscriptionEntry> ENTRIES = new ConcurrentHashMap<String, SubscriptionEntry>();

    /** Keeps the entry under its id; a later entry of the same id replaces it. */
    public static void register(SubscriptionEntry entry) {
        ENTRIES.put(entry.getId(), entry);
    }

    /** The entry kept under id, or null. */
    public static SubscriptionEntry find(String id) {
        return id == null ? null : ENTRIES.get(id);
    }
}
