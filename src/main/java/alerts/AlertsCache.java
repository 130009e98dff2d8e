package alerts;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The alerts of the logged in user held between screens; a new login starts it empty. */
public class AlertsCache {
    private static final AlertsCache INSTANCE = new AlertsCache();

    private final Map<String, Object> m_alertsById = new ConcurrentHashMap<>();

    public static AlertsCache instance() {
        return INSTANCE;
    }

    public void clear() {
        m_alertsById.clear();
    }
}
