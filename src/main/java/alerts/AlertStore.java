package alerts;

import app.alerts.ActionsLoader;
import app.alerts.Alert;

/**
 * Loads one alert by id for the alert editor from the alerts the app received
 * ({@link AlertsCache}). The editor gets a copy, so its edits do not change the received alert.
 */
public class AlertStore extends ActionsLoader {

    private final AlertsCache m_cache;

    public AlertStore() {
        this(AlertsCache.instance());
    }

    public AlertStore(AlertsCache cache) {
        m_cache = cache;
    }

    @Override
    protected void request(Long alertId) {
        Alert alert = m_cache.get(alertId);
        if (alert != null) {
            onLoaded(alert.copy());
        } else {
            onFailed("Alert " + alertId + " is not loaded");
        }
    }
}
