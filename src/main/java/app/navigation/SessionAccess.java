package app.navigation;

import account.session.UserSession;

import app.auth.token.TstAccessController;

import atws.shared.app.AppHost;
import atws.shared.app.ReadOnlyAccessController;
import atws.shared.intro.PrefsIntroController;

import com.connection.auth2.LoadedTokenDataList;
import com.connection.connect.ConnectionParams;
import com.connection.connect.ConnectionListener;
import com.connection.connect.ConnectionType;

import login.UserCredentials;

/**
 * Session-facing control API: session state, authentication tokens, settings and connection lifecycle operations.
 */
public interface SessionAccess {
    PrefsIntroController getIntroState();
    String getUserName();
    ConnectionParams createConnection(ConnectionType connectionType);
    TstAccessController getSettings();
    boolean isLoggedIn();

    void logout();

    ConnectionParams getConnection();
    boolean isConnected();

    /**
     * Stores the username and password together with a long authDate value.
     */
    void saveCredentials(String username, String password, long authDate);

    boolean isAuthenticated();

    UserSession getTokenManager();
    /**
     * Returns a boolean so the caller can tell whether the loaded token list was restored.
     */
    boolean restoreTokens(LoadedTokenDataList loadedTokenDataList);
    String getSessionKey();
    void clearSession();
    boolean isUserAllowed(String username);
    boolean isReady();
    boolean isRunning();
    boolean isStarted();

    AppHost getAppState();
    boolean isOffline();
    void reset();
    void setServerUrl(String providedServerUrl);
    boolean isSecure();
    boolean isDemo();
    boolean isPaused();
    app.login.LoginFlow getLoginFlow();

    /** The SSO login token of the session; empty or null without an SSO login. */
    String getSsoToken();
    /**
     * Takes one ConnectionListener; a later call passes a different listener to the
     * implementation.
     */
    void setConnectionListener(ConnectionListener connectionListener);
    void disconnect();
    /**
     * Login needs both credentials and a ConnectionType, while authenticate takes only the
     * credentials.
     */
    void login(UserCredentials userCredentials, ConnectionType connectionType);
    void clearState();
    ReadOnlyAccessController getAppPlatform();
    boolean isBusy();
    /**
     * Hands the Runnable to the session to run.
     */
    void runOnSession(Runnable runnable);
    boolean isInitialized();
    void setUsername(String username);
    void restart();
    boolean isLocked();
    void authenticate(UserCredentials userCredentials);
    void resumeSession();

    /** The host of the app's state of the current session (as getAppState). */
    AppHost getCurrentHost();

    /** The services of the current session (BaseActivity: context().services()). */
    SessionContext context();

    /** The current session, as context() (NavMenuItemDescriptor: getSession().getFyiManager()). */
    SessionContext getSession();

    /** The current session, as getSession() (TwsNotificationButton: session().account()). */
    default SessionContext session() {
        return getSession();
    }

    /** The session may show profit and loss figures (the PNL feature of the subscription). */
    boolean isPnlAllowed();

    /** Delayed or frozen quotes may offer the market data dialog (the MARKET_DATA_FEATURE of the subscription). */
    boolean shouldShowDataAvailabilityDialog();

    /** The login has more than one account to choose from. */
    default boolean isMultiAccount() {
        return !control.ConnectionController.getInstance().getAllocationDataHolder().hasSingleAccount();
    }

    /** The session has the user's cloud storage, which keeps the cloud scanners. */
    default boolean supportsCloudScanners() {
        return control.ConnectionController.getInstance().getSessionState() != null;
    }

    /** Alerts take one condition type only, the account's: without profit and loss figures there are no others. */
    default boolean singleConditionType() {
        return !isPnlAllowed();
    }

    /** The backend gave this login read-only access (no trading). */
    default boolean isReadOnly() {
        return control.ConnectionController.getInstance().getSubscriptionManager().isReadOnly();
    }

    /** The session runs read-only: an action that trades or changes data needs a full (read-write) authentication first. */
    default boolean requiresFullAuthentication() {
        return control.ConnectionController.getInstance().isReadOnlyMode();
    }

    /** The choice of authentication methods offers OTHER (another method) as its last row. */
    default boolean isOtherAuthMethodAllowed() {
        return true;
    }

    /** The session may place orders. */
    boolean isOrderingEnabled();

    /** The session is the user's primary (real-time) one. */
    boolean isPrimarySession();

    /** Shows the progress of an authentication step for at least minDuration ms. */
    void showAuthProgress(String source, String phase, long minDuration);

    /** The session lets the user log in. */
    boolean isLoginAllowed();

    /** The session's user logged out. */
    void onLoggedOut();

    /** The session is ready. */
    void onReady();

    /** The session runs on another farm than the given one. */
    boolean isDifferentFarm(String farm);

    /** The current session is connected. */
    boolean isConnectedSession();

    boolean isSecondarySession();

    boolean isSessionCredentialsValid();

    /** The logged-in session can open the portfolio (its page is registered); FeedbackHelper asks for ratings only then. */
    default boolean getPortfolioRoute() {
        return isLoggedIn() && NavigationHub.getPortfolioRoute() != null;
    }
}
