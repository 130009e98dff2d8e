package utils;

import com.connection.auth2.SsoToken;

import java.util.Map;

import org.json.JSONObject;

import control.ConnectionController;
import control.LoginTelemetryDataHolder;
import control.LoginTelemetryListener;
import control.LoginTelemetryManager;
import login.UserCredentials;
import ssoserver.SsoCallback;

/**
 * Static access to the platform (AppContext) the app installs at start (setPlatform): tokens,
 * telemetry, SSO and REST requests, and work posted to the platform's thread.
 */
public class AlertManager {

    public static boolean enabled;

    private static final AlertManager INSTANCE = new AlertManager();

    /** The manager as an object, for callers that hand it on or report through it. */
    public static AlertManager instance() {
        return INSTANCE;
    }

    public static AlertManager getInstance() {
        return INSTANCE;
    }

    /**
     * Sends a telemetry event: the payload carries its action ("a") and client request id ("c");
     * the name only goes to the log.
     */
    public void reportEvent(JSONObject payload, String debugName) {
        Logger2.log("telemetry event " + debugName);
        ConnectionController controller = ConnectionController.getInstance();
        if (controller != null && payload != null) {
            controller.telemetryService().send(payload.optString("a"), payload.optString("c", null), payload);
        }
    }

    public void showAlert(JSONObject payload, String debugName) {
        reportEvent(payload, debugName);
    }

    private static AppContext s_platform;

    public static void setPlatform(AppContext platform) {
        s_platform = platform;
        UrlParams.s_userName = AlertManager::currentUserName;
    }

    public static AppContext platform() {
        return s_platform;
    }

    public static void setSorter(PlatformListener listener) {
        s_platform.setListener(listener);
    }

    public static void post(Runnable task) {
        s_platform.runWhenReady(task);
    }

    public static SsoToken encryptToken(String secret) {
        return s_platform.encryptToken(secret);
    }

    public static String decryptToken(SsoToken token) {
        return s_platform.decryptToken(token);
    }

    public static CharSequence wrapBidi(String text) {
        return s_platform.wrapBidi(text);
    }

    public static String stripBidiMarks(String input) {
        return s_platform.stripBidiMarks(input);
    }

    public static boolean isSimulationMode() {
        return s_platform != null && s_platform.isGlobalTraderSimulation();
    }

    public static boolean isNewUser(UserCredentials credentials) {
        return s_platform.isFirstTimeUser(credentials);
    }

    public static LoginTelemetryListener telemetryListener() {
        return s_platform.getSsoTelemetryListener();
    }

    public static LoginTelemetryManager getTelemetryManager() {
        return s_platform.getLoginTelemetryManager();
    }

    public static LoginTelemetryManager getSessionTracker() {
        return getTelemetryManager();
    }

    /** The push protocol the alerts are set up for. */
    public static String getSettings() {
        return s_platform.getSimulatedPushProtocol();
    }

    public static String currentUserName() {
        return s_platform != null ? s_platform.getTitle() : null;
    }

    public static void requestSso(SsoCallback callback, boolean renew) {
        s_platform.requestSsoParameters(callback, renew);
    }

    public static void sendRequest(String url, String method, String secret, Map headers, Map params, ResultCallback callback) {
        s_platform.requestRestApi(url, method, secret, headers, params, callback);
    }

    /** The id of the OAuth login's authorization, and the encrypted user name that it established. */
    private String m_authorizationId;
    private String m_encryptedLogin;

    public void saveAuthorizationId(String authorizationId) {
        m_authorizationId = authorizationId;
    }

    public void saveEncryptedLogin(String encryptedLogin) {
        m_encryptedLogin = encryptedLogin;
    }

    /** A new login telemetry report. */
    public LoginTelemetryDataHolder createTelemetryHolder() {
        return new LoginTelemetryDataHolder();
    }

    /** Uploads the report with its outcome; the reason names the server that the login went to. */
    public void send(LoginTelemetryDataHolder holder, boolean success, String baseUrl) {
        LoginTelemetryManager manager = s_platform != null ? getTelemetryManager() : null;
        if (manager != null) {
            manager.uploadHolder(holder.withSuccess(success).withReason(baseUrl));
        }
    }
}
