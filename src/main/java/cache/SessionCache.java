package cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values kept for the length of a session; reset when it ends.
 */
public class SessionCache {

    private static final Map<String, Object> s_values = new ConcurrentHashMap<>();

    public static void reset() {
        s_values.clear();
    }
}
