package app.login.telemetry;

import control.LoginTelemetryDataHolder;
import control.LoginTelemetryListener;
import control.LoginTelemetryManager;

/**
 * Collects the telemetry of a single sign-on login: the user, the server messages and the result,
 * which goes to the telemetry upload when the login ends.
 */
public class SsoTelemetryManager implements LoginTelemetryListener {

    private final LoginTelemetryDataHolder.TelemetryType m_type;
    private volatile String m_lastServerMessage;
    private volatile LoginTelemetryDataHolder m_data;

    public SsoTelemetryManager() {
        this(LoginTelemetryDataHolder.TelemetryType.SSO);
    }

    protected SsoTelemetryManager(LoginTelemetryDataHolder.TelemetryType type) {
        m_type = type;
    }

    @Override
    public void onUserChanged(String username) {
        // A new user starts a new login: the messages of the last one no longer count.
        m_lastServerMessage = null;
    }

    @Override
    public void onServerMessage(String reasonCode) {
        m_lastServerMessage = reasonCode;
    }

    /**
     * Keeps the result (a failure without a reason of its own takes the last server message) and
     * uploads it.
     */
    @Override
    public void onLoginResult(LoginTelemetryDataHolder loginData, boolean success, String reason) {
        LoginTelemetryDataHolder data = loginData != null ? loginData : new LoginTelemetryDataHolder();
        data.withType(m_type).withSuccess(success).withReason(reason != null || success ? reason : m_lastServerMessage);
        m_data = data;
        LoginTelemetryManager manager = LoginTelemetryManager.getInstance();
        if (manager != null) {
            manager.uploadHolder(data);
        }
    }

    @Override
    public LoginTelemetryDataHolder getTelemetryData() {
        return m_data;
    }
}
