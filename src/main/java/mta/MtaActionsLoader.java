package mta;

import alerts.AlertsCache;

import app.alerts.ActionsLoader;
import app.alerts.Alert;
import app.alerts.AlertListener;

/**
 * Loads the user's MTA alert (there is one per user, so it needs no id) from the alerts the app
 * received. The MTA screen gets a copy to edit.
 */
public class MtaActionsLoader extends ActionsLoader {

    private final AlertsCache m_cache;

    public MtaActionsLoader() {
        this(AlertsCache.instance());
    }

    public MtaActionsLoader(AlertsCache cache) {
        m_cache = cache;
    }

    /** Loads the MTA alert; without force an MTA alert already loaded is answered at once. */
    public void load(AlertListener listener, boolean force) {
        Alert mta = m_cache.getMtaAlert();
        load(mta != null && mta.getId() != null ? mta.getId() : Long.valueOf(-1L), listener, force);
    }

    @Override
    protected void request(Long alertId) {
        Alert mta = m_cache.getMtaAlert();
        if (mta != null) {
            onLoaded(mta.copy());
        } else {
            onFailed("MTA alert is not loaded");
        }
    }
}
