package app.login;

import app.auth.token.AuthCode;
import app.bridge.ConnectionClient;
import app.navigation.NavigationHub;
import atws.shared.auth.token.AuthProvider;
import auth.DhAuthCode;
import login.UserCredentials;

/**
 * The ways into a login that the login screen starts besides its own form: the setting of the
 * login mode chooser, a login with given credentials (the demo auto-login) and the Zenith REST
 * login that an authorization code from an auto-login intent resumes.
 */
public class LoginFlow {

    /** Whether the login screen offers the chooser of the login mode (on until switched off). */
    public static class ChooserSettings {
        private volatile boolean m_enabled = true;

        public boolean isEnabled() {
            return m_enabled;
        }

        public void setEnabled(boolean enabled) {
            m_enabled = enabled;
        }
    }

    private final ChooserSettings m_chooserSettings = new ChooserSettings();

    public ChooserSettings getChooserSettings() {
        return m_chooserSettings;
    }

    public void loginWith(UserCredentials credentials) {
        NavigationHub.onLogin(credentials);
    }

    /** The REST login of the current region goes on with the code (the provider's redirect). */
    public void startZenithRestAuth(DhAuthCode authCode) {
        ConnectionClient.instance().loginManager().handleAuthCode(new AuthCode(AuthProvider.instance().regionCode(), authCode.code));
    }
}
