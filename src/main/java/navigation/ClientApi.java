package navigation;

import com.connection.connect.ConnectionParams;
import com.connection.connect.ConnectionType;

/** The app's client: the object that owns the connection and session of the logged in user. */
public interface ClientApi {

    /** The parameters of the connection of the current session. */
    ConnectionParams getConnection();

    /** The parameters of a connection of the given type to the backend. */
    ConnectionParams createConnection(ConnectionType connectionType);

    /** The intro (first-use hints) state of the logged in user; null without user storage. */
    atws.shared.intro.PrefsIntroController getIntroState();

    /** The key that names the session to the SSO services (the client name). */
    String getSessionKey();

    /** The client holds a logged in, paid (non-demo) session. */
    boolean isBusy();

    /** Runs the setup that follows a login. */
    void clearSession();

    boolean isReady();

    /** A trading permission seen at an earlier login is now withdrawn and not yet shown. */
    boolean isOrdAnyMdRevoked();

    boolean isOffline();

    boolean isSecure();

    boolean isPaused();

    void setConnectionListener(com.connection.connect.ConnectionListener listener);

    void setUsername(String username);

    /** A new login may be made with the user's saved credentials or tokens. */
    boolean canRelogin();

    /** Logs in with the default (demo) credentials. */
    void loginDefault();

    /** Writes the state of the connection to the log. */
    void logConnectionState();

    /** Drops the connection and the session's state. */
    void disconnectAndReset();

    /** Connects to the server that the backend redirects to. */
    void redirect(String url);

    /** The backend moved the session to another farm. */
    void onFarmReset();

    /** The token accessor of the session's trading (TST) token. */
    app.auth.token.TstAccessController getSettings();

    /** The current user session; null before a login. */
    account.session.UserSession getTokenManager();

    /** The accessor of the read-only (PST) token. */
    atws.shared.app.ReadOnlyAccessController getAppPlatform();

    /** Logs the user in again with read-write access. */
    void switchToReadWrite(login.UserCredentials userCredentials);

    /** The app's side of the login (the login hub). */
    atws.shared.app.AppHost getClientHandler();
}
