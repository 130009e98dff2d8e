package app.login.telemetry;

import org.json.JSONObject;

import atws.shared.persistent.AppConfig;

import control.LoginTelemetryHandler;
import control.TelemetryHelper;

import login.UserCredentials;

import text.StringUtils;

import utils.MacAddressProvider;

/**
 * The app's login telemetry: the checkpoints of each login go through the session's telemetry
 * service while it is logged in, else they are posted to the telemetry URL.
 */
public class LoginTelemetryManager extends LoginTelemetryHandler {
    private volatile String m_preLoginSid;

    public LoginTelemetryManager() {
        super("LoginTelemetry");
    }

    /** A build that logs securely (debug) counts as a staging login when no user is known. */
    @Override
    public boolean isSecureLogin() {
        return MacAddressProvider.getInstance().isSecure();
    }

    @Override
    public String getAdvertisingId() {
        return AppConfig.instance != null ? AppConfig.instance.getAdid() : null;
    }

    @Override
    public String getPreLoginSid() {
        return m_preLoginSid;
    }

    @Override
    public void setPreLoginSidValue(String sid) {
        m_preLoginSid = sid;
    }

    @Override
    public void onLoginFinished() {
        finishLogin();
    }

    @Override
    public String getClientVersion() {
        return MacAddressProvider.getInstance().getAppInfo();
    }

    /** A new login attempt: the flags of the last one and its end point are dropped. */
    @Override
    public void onLoginReset() {
        resetLoginState();
        resetState();
    }

    /** The session ended: what waits to be reported for its screens is dropped, login reports are allowed again. */
    @Override
    public void onSessionFinish() {
        clearPostLoginData(false);
        m_preLoginSid = null;
    }

    @Override
    public void onXstReset() {
        logger.log("xst reset");
    }

    @Override
    public void sendTelemetry(final JSONObject checkPoint, final String url, final boolean forced) {
        TelemetryHelper.submit(new Runnable() {
            @Override
            public void run() {
                if (isReady()) {
                    session().telemetryService().send(checkPoint.optString("a", "login"), null, checkPoint);
                } else {
                    if (StringUtils.isNotEmpty(url)) {
                        telemetryUrl = url;
                    }
                    uploadJsonPayload(checkPoint, UserCredentials.decode(host), forced);
                }
            }
        });
    }

    /** A lost connection ends the attempt's end point, so no more checkpoints are collected for it. */
    @Override
    public void onConnectionState(boolean connected) {
        if (!connected) {
            resetState();
        }
    }

    @Override
    public void resetTelemetry() {
        TelemetryHelper.submit(new Runnable() {
            @Override
            public void run() {
                clearCheckPoints();
                resetSession();
            }
        });
        resetLoginState();
    }
}
