package app.login.telemetry;

import control.LoginTelemetryDataHolder;

/**
 * Collects the telemetry of an OAuth provider login, as a login of the app.
 */
public class OauthTelemetryManager extends SsoTelemetryManager {

    public OauthTelemetryManager() {
        super(LoginTelemetryDataHolder.TelemetryType.LOGIN);
    }
}
