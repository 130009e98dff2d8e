package alerts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.alerts.Alert;

/**
 * The alerts of the logged in user held between screens, by alert id, and the user's MTA alert;
 * a new login starts it empty.
 */
public class AlertsCache {
    private static final AlertsCache INSTANCE = new AlertsCache();

    private final Map<Long, Alert> m_alertsById = new ConcurrentHashMap<>();
    private volatile Alert m_mtaAlert;

    public static AlertsCache instance() {
        return INSTANCE;
    }

    /** Keeps the alert under its id; an alert without id is not kept. */
    public void put(Alert alert) {
        if (alert != null && alert.getId() != null) {
            m_alertsById.put(alert.getId(), alert);
        }
    }

    public void putAll(List<Alert> alerts) {
        if (alerts != null) {
            for (Alert alert : alerts) {
                put(alert);
            }
        }
    }

    /** The alert of that id, or null when none came. */
    public Alert get(Long alertId) {
        return alertId == null ? null : m_alertsById.get(alertId);
    }

    public Alert remove(Long alertId) {
        return alertId == null ? null : m_alertsById.remove(alertId);
    }

    public List<Alert> getAll() {
        return new ArrayList<>(m_alertsById.values());
    }

    /** The user's MTA alert as last received (kept under its id as well). */
    public void setMtaAlert(Alert alert) {
        m_mtaAlert = alert;
        put(alert);
    }

    public Alert getMtaAlert() {
        return m_mtaAlert;
    }

    public void clear() {
        m_alertsById.clear();
        m_mtaAlert = null;
    }
}
