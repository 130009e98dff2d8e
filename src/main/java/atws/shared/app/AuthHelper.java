package atws.shared.app;

import android.app.Activity;

import atws.shared.activity.login.AuthHost;

import java.security.cert.X509Certificate;

import com.connection.auth2.AuthCallbackBase;
import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthStatus;
import com.connection.auth2.MobileAuthParams;

import atws.shared.auth.ADsaManager;
import login.UserCredentials;
import utils.Logger2;

/**
 * The authentication side of the login: the processor of the second factor the login waits for,
 * the busy flag while it runs, the e-mail confirmation state of demo users, and the dialog that
 * shows a server certificate the device does not trust.
 */
public class AuthHelper implements AuthHost {

    /** Shows a certificate problem of a host over the current activity. */
    public class CertificateDialogLauncher {
        public void show(final String hostName, final X509Certificate certificate, final String errMsg) {
            m_uiHost.postToUi(() -> {
                Activity activity = m_uiHost.activity();
                if (activity == null) {
                    Logger2.err("AuthHelper: certificate problem of " + hostName + " (" + errMsg + ") with no activity to show it");
                    return;
                }
                CertificateDialog dialog = new CertificateDialog(activity, null, certificate);
                dialog.setTitle(hostName);
                dialog.show();
            });
        }
    }

    private final AppHost m_loginHost;
    private final AppHost m_uiHost;
    private final CertificateDialogLauncher m_certificateDialog = new CertificateDialogLauncher();
    private volatile boolean m_busy;
    private volatile AuthProcessor m_authProcessor;
    private volatile AuthStatus.Listener m_authStatusListener;
    private volatile UserDemoMailConfirmation m_demoMail;

    /** The first host keeps the login's credentials, the second shows its dialogs (the same login subscription). */
    public AuthHelper(AppHost loginHost, AppHost uiHost) {
        m_loginHost = loginHost;
        m_uiHost = uiHost;
    }

    /** A new login starts: nothing is authenticating. */
    public void init() {
        m_busy = false;
        m_authProcessor = null;
    }

    @Override
    public boolean isBusy() {
        return m_busy;
    }

    @Override
    public void setBusy(boolean busy) {
        m_busy = busy;
    }

    @Override
    public AuthProcessor authProcessor() {
        return m_authProcessor;
    }

    public void setAuthProcessor(AuthProcessor authProcessor) {
        m_authProcessor = authProcessor;
    }

    public void setAuthStatusListener(AuthStatus.Listener listener) {
        m_authStatusListener = listener;
    }

    /** The login went through with these parameters: the authentication is over. */
    public void onLogin(MobileAuthParams params) {
        m_authProcessor = null;
        m_busy = false;
    }

    /** The second factor waited for is one the companion (DSA) app answers. */
    public boolean isDsaEnabled() {
        AuthProcessor processor = m_authProcessor;
        return processor instanceof AuthCallbackBase && ADsaManager.isDsaSubType((AuthCallbackBase) processor);
    }

    public void onDemoMailConfirmation(UserDemoMailConfirmation state) {
        m_demoMail = state;
    }

    /** The e-mail confirmation state of the demo user; null when the server reported none. */
    public UserDemoMailConfirmation.State demoMailState(String loginBase) {
        UserDemoMailConfirmation demoMail = m_demoMail;
        return demoMail != null ? demoMail.getState(loginBase) : null;
    }

    /** The demo user logging in was sent the confirmation mail and has not confirmed yet. */
    public boolean isEmailConfirmationPending() {
        UserCredentials credentials = m_loginHost.getLoginState();
        String user = credentials != null ? credentials.getUserName() : null;
        return demoMailState(user) == UserDemoMailConfirmation.State.PENDING;
    }

    public CertificateDialogLauncher certificateDialog() {
        return m_certificateDialog;
    }
}
