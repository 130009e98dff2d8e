package utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The records a subscription has received, by their ids. Its state can be handed to a newer
 * subscription of the same view so the data received so far is kept.
 */
public abstract class SubscriptionBase {

    /** Id -> record, in arrival order; null until the first record arrives. */
    protected Map records;

    public Map getOrders() {
        return records;
    }

    public Object findRecord(Object id) {
        Map map = records;
        return map == null || id == null ? null : map.get(id);
    }

    /** A copy of the records received so far (null when none). */
    public Map getState() {
        Map map = records;
        return map == null ? null : new LinkedHashMap(map);
    }

    public void copyStateFrom(Map state) {
        records = state == null ? null : new LinkedHashMap(state);
    }

    public void reset() {
        records = null;
    }
}
