package app.alerts;

import app.tagging.FieldTags;

import messages.FixMessage;
import messaging.HeartbeatCallback;

/**
 * Routes the replies of an alerts request to its callback: a reply with ERROR_TEXT failed, one
 * with alert records brings them, any other is data of another kind.
 */
public class AppState implements HeartbeatCallback {

    private final RequestCallback m_callback;

    public AppState(RequestCallback callback) {
        m_callback = callback;
    }

    @Override
    public void onMessage(FixMessage message) {
        if (m_callback == null) {
            return;
        }
        String error = FieldTags.ERROR_TEXT.getString(message.getFields());
        if (error != null && !error.isEmpty()) {
            m_callback.onFail(error);
            return;
        }
        AbstractStorage alerts = AbstractStorage.parse(message);
        if (alerts.isEmpty()) {
            m_callback.onData(message);
        } else {
            m_callback.onAlerts(alerts);
        }
    }

    @Override
    public void onFail(String reason) {
        if (m_callback != null) {
            m_callback.onFail(reason);
        }
    }
}
