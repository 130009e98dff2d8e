/*
 * Worker-thread step of a login queued by ConnectionClient.login: it clears cached data for
 * non-empty credentials, builds a new UserSession and installs it without notification. A session
 * that reports itself connected goes straight to navigation; otherwise, after a one-second guard,
 * an SSL check starts whose callback continues the login through PostLoginRunnable.
 */
package app.bridge;

import atws.activity.portfolio.PortfolioTotalsManager;

import atws.shared.app.MiscUrlsChecker;

import account.session.UserSession;

import app.scanner.ScannerRepository;

import cache.AccountCache;

import com.connection.connect.ConnectionType;

import control.ConnectionController;

import login.UserCredentials;

import utils.Logger2;

import java.util.concurrent.TimeUnit;

public class LoginRunnable implements Runnable {
    public final ConnectionClient connectionClient;
    public final UserCredentials credentials;
    public final ConnectionType connectionType;

    public LoginRunnable(ConnectionClient connectionClient, UserCredentials credentials, ConnectionType connectionType) {
        this.connectionClient = connectionClient;
        this.credentials = credentials;
        this.connectionType = connectionType;
    }

    @Override
    public void run() {
        // Only non-empty credentials clear the scanner repository, account cache and portfolio
        // totals; an empty instance keeps them.
        if (!credentials.isEmptyInstance()) {
            ScannerRepository.clearInstance();
            AccountCache.clear();
            PortfolioTotalsManager.INSTANCE.cleanup(true);
        }
        final UserSession savedLogin = connectionClient.getTokenManager();
        final boolean disableRedirect = ConnectionClient.isRedirectDisabled(connectionClient);
        final UserSession session;
        // The saved timestamp is carried over only when all four hold: a saved session exists, the
        // client is on a secondary session, the credentials are empty and the saved session is
        // connected; any other case builds a session without it.
        if (savedLogin == null || !connectionClient.isSecondarySession()
                || !credentials.isEmptyInstance()
                || !savedLogin.isConnected()) {
            session = new UserSession(credentials, false, connectionType, ConnectionClient.getSessionController().isAuthorizedFlag(), disableRedirect);
        } else {
            session = new UserSession(credentials, savedLogin.getTimestamp(), false, connectionType, ConnectionClient.getController().isAuthorizedFlag(), disableRedirect);
        }

        ConnectionClient.applyLogin(connectionClient, session, false);
        if (Logger2.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder("Client.login ");
            sb.append(session);
            if (disableRedirect) {
                sb.append("[disabled redirect for session]");
            } else if (ConnectionClient.getSettings2().isNearestServerDisabled()) {
                sb.append("[disabled redirect via. config]");
            }
            Logger2.debug(sb.toString());
        }

        ConnectionController controller = ConnectionClient.getActiveController();
        controller.clearReady();
        // This branch neither connects nor sets loginStartTime.
        if (session.isConnected()) {
            ConnectionClient.getClientHandler(connectionClient).navigateAfterLogin();
        } else {
            // loginStartTime is set by continueLogin. For example, an attempt 400 ms after the
            // previous one (400 < 1000) is ignored. The initial value 0 always passes.
            long loginInProgressTime = System.currentTimeMillis() - ConnectionClient.getLoginStartTime(connectionClient);
            if (loginInProgressTime < TimeUnit.SECONDS.toMillis(1)) {
                Logger2.warning("Ignoring connection attempt since previous attempt was less than second ago.");
                return;
            }
            ConnectionClient.getClientHandler(connectionClient).initStates();
            ConnectionClient.getClientHandler(connectionClient).setLoginProgressVisibility(true);
            // The check gets a null host; the PostLoginRunnable carries this runnable, the session
            // and the redirect flag so its callback can reach continueLogin on the worker thread.
            MiscUrlsChecker.checkConmanSslForHost(null, false, new PostLoginRunnable(this, session, disableRedirect));
        }
    }
}
