package control;

/**
 * The login telemetry that the platform hands out (AppContext.getLoginTelemetryManager()): a LoginTelemetryManager
 * whose abstract members the app fills from what it knows (app.login.telemetry.LoginTelemetryManager).
 */
public abstract class LoginTelemetryHandler extends LoginTelemetryManager {
    protected LoginTelemetryHandler(String tag) {
        super(tag);
    }
}
