package app.alerts;

/**
 * Loads one alert by its id for an alert screen and keeps the last one loaded. Subclasses send the
 * request and report its answer through {@link #onLoaded} or {@link #onFailed}; an answer that
 * comes after {@link #cancel} is dropped.
 */
public abstract class ActionsLoader {

    private Alert m_result;
    private String m_error;
    private AlertListener m_listener;
    private Long m_pendingId;

    /** Loads the alert; without force an alert already loaded under that id is answered at once. */
    public void load(Long alertId, AlertListener listener, boolean force) {
        if (!force && m_result != null && alertId != null && alertId.equals(m_result.getId())) {
            listener.onSuccess();
            return;
        }
        m_listener = listener;
        m_pendingId = alertId;
        m_error = null;
        request(alertId);
    }

    /** Sends the request for the alert of that id. */
    protected abstract void request(Long alertId);

    protected void onLoaded(Alert alert) {
        AlertListener listener = m_listener;
        if (listener == null || m_pendingId == null) {
            return;
        }
        m_result = alert;
        m_pendingId = null;
        listener.onSuccess();
    }

    protected void onFailed(String error) {
        AlertListener listener = m_listener;
        if (listener == null || m_pendingId == null) {
            return;
        }
        m_error = error;
        m_pendingId = null;
        listener.onFailure();
    }

    /** Drops the answer of the request that is under way. */
    public void cancel() {
        m_pendingId = null;
        m_listener = null;
    }

    public Alert getResult() {
        return m_result;
    }

    public String getError() {
        return m_error;
    }
}
