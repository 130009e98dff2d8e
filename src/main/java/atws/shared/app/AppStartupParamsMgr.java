package atws.shared.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters that the app was opened with (a deep link's query) and the startup mode that they select: e.g. an
 * email verification link runs the app in that mode until the verification web app closes; a link to an SSO action
 * asks for login first and then runs the action. Screens ask the current mode how to behave.
 */
public final class AppStartupParamsMgr {

    private static final String TAG = "AppStartupParamsMgr";

    /** Whether the mode needs a logged in user, and where the user goes without one. */
    public enum LoginMode {
        LOGIN_REQUIRED,
        NO_LOGIN_REQUIRED,
        NO_LOGIN_REQUIRED_DROP_TO_WELCOME
    }

    /** The modes a startup parameter selects. The key is the parameter's name. */
    public enum StartupMode {
        EMAIL_VERIFICATION("emailVerification", LoginMode.NO_LOGIN_REQUIRED, true,
                "atws.activity.melneno.restapiwebapp.am.Gen2WebViewActivity"),
        OTHER_SSO_ACTION("otherSSOAction", LoginMode.LOGIN_REQUIRED, false, null),
        SIMULATED_TRADING("simulatedTrading", LoginMode.NO_LOGIN_REQUIRED_DROP_TO_WELCOME, false, null);

        private final String m_key;
        private final LoginMode m_loginMode;
        private final boolean m_resetOnContainerClose;
        private final String m_activityClassName;
        private volatile Object m_ssoAction;

        StartupMode(String key, LoginMode loginMode, boolean resetOnContainerClose, String activityClassName) {
            m_key = key;
            m_loginMode = loginMode;
            m_resetOnContainerClose = resetOnContainerClose;
            m_activityClassName = activityClassName;
        }

        public String key() {
            return m_key;
        }

        public LoginMode loginMode() {
            return m_loginMode;
        }

        /** The SSO request that OTHER_SSO_ACTION runs once the user is logged in. */
        public void setSsoAction(Object ssoAction) {
            m_ssoAction = ssoAction;
        }

        public Object ssoAction() {
            return m_ssoAction;
        }

        /** The login screen shows the mode's hints instead of its usual texts. */
        public boolean customizeLoginScreen() {
            return this == EMAIL_VERIFICATION || this == SIMULATED_TRADING;
        }

        /** The switch between login modes (read only / full access) is offered. */
        public boolean loginModeChooserEnabled() {
            return this != EMAIL_VERIFICATION;
        }

        public String loginHint() {
            String v = getInstance().param(m_key + "_hint");
            return v != null ? v : "";
        }

        public String loginHint2() {
            String v = getInstance().param(m_key + "_hint2");
            return v != null ? v : "";
        }

        public boolean showLoginLabel() {
            return this != EMAIL_VERIFICATION;
        }

        public boolean showLoginDescription() {
            return this != EMAIL_VERIFICATION;
        }

        /** An app already running when a link starts this mode logs out first, so the mode starts a fresh login. */
        public boolean logoutOnDuplicateRun() {
            return this == OTHER_SSO_ACTION;
        }

        /** The mode needs a live (not paper) session: none of the modes does. */
        public boolean liveModeRequire() {
            return false;
        }

        /** The mode needs a read-write session: the modes that require login do. */
        public boolean rwModeRequire() {
            return m_loginMode == LoginMode.LOGIN_REQUIRED;
        }

        /** The reason given when the mode logs the running session out. */
        public control.DisconnectReason logoutState() {
            switch (this) {
                case EMAIL_VERIFICATION:
                    return control.DisconnectReason.EMAIL_VERIFY_STARTUP_MODE;
                case OTHER_SSO_ACTION:
                    return control.DisconnectReason.FINISH_OTHER_SSO_STARTUP_MODE;
                default:
                    return control.DisconnectReason.REGULAR;
            }
        }

        /** A failed login in this mode is shown at the user name when the credentials were refused, else at the password. */
        public boolean userNameRelatedError(text.LogMessage msg) {
            return msg != null && msg.getCode() == control.LoginFailureReason.invalidCredentials.getCode();
        }

        /** The text that the login screen shows for a failed login in this mode. */
        public String loginErrorMsg(text.LogMessage msg) {
            return msg != null && msg.getMessage() != null ? msg.getMessage() : "";
        }

        /** Closing the common web app container ends the mode. */
        public boolean resetOnCommonWebappContainerClose() {
            return m_resetOnContainerClose;
        }

        /** Goes on in this mode from the activity: opens the mode's screen, when it has one. */
        public void proceedInMode(Context context) {
            if (m_activityClassName == null || context == null) {
                return;
            }
            Intent intent = new Intent().setClassName(context, m_activityClassName);
            if (!(context instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
            } catch (RuntimeException e) {
                Log.e(TAG, "proceedInMode " + this + " failed", e);
            }
        }
    }

    /** Read-only view of the current parameters. */
    public static final class Params {
        public boolean isEmailVerificationActive() {
            return isStartupMode(StartupMode.EMAIL_VERIFICATION);
        }

        public Map<String, String> values() {
            return getInstance().appOpenParams();
        }
    }

    private static final AppStartupParamsMgr s_instance = new AppStartupParamsMgr();
    private static final Params s_params = new Params();

    private final Map<String, String> m_params = new LinkedHashMap<>();
    private volatile StartupMode m_mode;
    private volatile boolean m_handled;
    private volatile Uri m_data;

    private AppStartupParamsMgr() {
    }

    public static AppStartupParamsMgr getInstance() {
        return s_instance;
    }

    // ------------------------------------------------------------------ instance

    /** The app was opened with a link: its query parameters select the startup mode. */
    public void onAppOpen(Uri data, Map<String, String> params) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (params != null) {
            map.putAll(params);
        }
        applyParams(data, map);
    }

    /** Takes the parameters; the first mode whose key is among them (simulated trading: not set to false) becomes the startup mode. */
    public synchronized void applyParams(Uri data, Map<String, Object> params) {
        m_data = data;
        m_params.clear();
        StartupMode mode = null;
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                m_params.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
            }
            for (StartupMode m : StartupMode.values()) {
                if (params.containsKey(m.key()) && !(m == StartupMode.SIMULATED_TRADING
                        && "false".equalsIgnoreCase(String.valueOf(params.get(m.key()))))) {
                    mode = m;
                    break;
                }
            }
        }
        m_mode = mode;
        m_handled = false;
        Log.i(TAG, "applyParams mode=" + mode + " params=" + m_params.keySet());
    }

    public synchronized Map<String, String> appOpenParams() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(m_params));
    }

    public synchronized String param(String key) {
        return m_params.get(key);
    }

    public Uri data() {
        return m_data;
    }

    /** The app runs against the simulated (paper) trading environment. */
    public boolean isSimulatedTrading() {
        return m_mode == StartupMode.SIMULATED_TRADING || "true".equalsIgnoreCase(param("simulatedTrading"));
    }

    // ------------------------------------------------------------------ static access

    public static StartupMode getStartupMode() {
        return s_instance.m_mode;
    }

    public static StartupMode startupMode() {
        return getStartupMode();
    }

    public static StartupMode currentMode() {
        return getStartupMode();
    }

    public static StartupMode currentStartupMode() {
        return getStartupMode();
    }

    public static boolean isStartupMode(StartupMode mode) {
        return mode != null && getStartupMode() == mode;
    }

    public static boolean isMode(StartupMode mode) {
        return isStartupMode(mode);
    }

    public static Params params() {
        return s_params;
    }

    /** The parameters of the app open, null when the app was not opened with any. */
    public static Map<String, String> getStartupParams() {
        Map<String, String> p = s_instance.appOpenParams();
        return p.isEmpty() ? null : p;
    }

    /** The startup parameters were acted on (the first login after the app open is done). */
    public static boolean isHandled() {
        return s_instance.m_handled;
    }

    /** The login that the app open led to finished: the parameters count as handled. */
    public static void onStartupComplete(Object disconnectReason) {
        s_instance.m_handled = true;
        Log.i(TAG, "onStartupComplete mode=" + getStartupMode() + " reason=" + disconnectReason);
    }

    /** A logout goes the usual way (to the login screen) unless a startup mode is running. */
    public static boolean isDefaultLogoutEnabled() {
        return getStartupMode() == null;
    }

    public static void clearStartupMode() {
        s_instance.m_mode = null;
    }

    public static void clearStartupParams() {
        synchronized (s_instance) {
            s_instance.m_params.clear();
            s_instance.m_mode = null;
            s_instance.m_data = null;
        }
    }

    /** Promotion pushes carry a push type of letters, digits and underscores. */
    public static boolean isValidPromotion(String pushType) {
        return pushType != null && !pushType.isEmpty() && pushType.matches("[A-Za-z0-9_]+");
    }
}
