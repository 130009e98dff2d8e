package app;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small helpers of the app's code that the platform's Java level lacks.
 */
public final class Application2 {

    private Application2() {
    }

    /** An unmodifiable map of the entries, in their order; a later entry replaces an earlier one with the same key. */
    public static Map ofEntries(Map.Entry[] entries) {
        Map map = new LinkedHashMap();
        for (Map.Entry entry : entries) {
            map.put(entry.getKey(), entry.getValue());
        }
        return Collections.unmodifiableMap(map);
    }
}
