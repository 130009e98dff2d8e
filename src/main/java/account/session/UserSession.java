/*
 * Holds one login session's state: the credentials, a millisecond timestamp that toString also
 * prints as the session id, the compete, connected and simulated flags, the connection type and an
 * optional farm name. The setters and mark methods change a session in place. withTokens instead
 * derives a new session through the copy constructor and leaves this one unchanged. toString
 * builds a log line that hides the token and passes user names through LogSanitizer.
 */
package account.session;

import com.connection.auth2.LoadedTokenDataList;
import com.connection.connect.ConnectionType;

import login.UserCredentials;

import text.StringUtils;

import utils.LogSanitizer;
import utils.Logger2;

public class UserSession {
    public UserCredentials user;
    public long timestamp;
    public boolean compete;
    public ConnectionType connectionType;
    public String farm;
    public boolean connected = false;
    public boolean simulated = false;

    public UserSession(UserCredentials user, boolean compete, ConnectionType connectionType, boolean logout, boolean isSimulated) {
        this(user, System.currentTimeMillis(), compete, connectionType, logout, isSimulated);
    }

    public UserSession(UserCredentials user, long timestamp, boolean compete, ConnectionType connectionType, boolean logout, boolean isSimulated) {
        this.user = user;
        this.timestamp = timestamp;
        this.compete = compete;
        this.connectionType = connectionType;
        // connected starts true only when user is the UserCredentials.EMPTY instance itself (a
        // reference test, not equals) and logout is set; any other user starts disconnected.
        this.connected = user == UserCredentials.EMPTY && logout;
        this.simulated = isSimulated;
    }

    /**
     * Copies the seven public fields and shares the same user object. The settings object and
     * pending intent below are not copied, so the copy gets a fresh SessionSettings and no pending
     * intent.
     */
    public UserSession(UserSession session) {
        this.user = session.user;
        this.timestamp = session.timestamp;
        this.compete = session.compete;
        this.connectionType = session.connectionType;
        this.farm = session.farm;
        this.connected = session.connected;
        this.simulated = session.simulated;
    }

    private final SessionSettings m_sessionSettings = new SessionSettings();
    private android.content.Intent m_pendingIntent;

    /** The web app settings of the session. */
    public static class SessionSettings {
        /**
         * volatile, so a flag written on one thread is seen by other threads without locking.
         */
        private volatile boolean m_webLogin;

        /** Whether the next login is asked for by the web app rather than the login screen. */
        public void setWebLoginFlag(boolean webLogin) {
            m_webLogin = webLogin;
        }
    }

    public SessionSettings getSessionSettings() {
        return m_sessionSettings;
    }

    /** The intent that waits for the connection to come back, handed out once; null when none waits. */
    public synchronized android.content.Intent takePendingIntent() {
        android.content.Intent intent = m_pendingIntent;
        m_pendingIntent = null;
        return intent;
    }

    public void setCompete(boolean value) {
        compete = value;
    }

    public boolean isCompete() {
        return compete;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isSimulated() {
        return simulated;
    }

    public String getFarm() {
        return farm;
    }

    public void setFarm(String farm) {
        this.farm = farm;
    }

    public UserSession withTokens(LoadedTokenDataList tokens) {
        UserSession session = new UserSession(this);
        // Keeps the user name and paper mode, passes null as the second credential argument and
        // puts in the new tokens; the timestamp, farm and flags come over unchanged from the copy.
        session.user = new UserCredentials(user.getUserName(), null, tokens, user.isPaperMode());
        Logger2.log("localSwitchToTokens:" + session, true);
        return session;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void markConnected() {
        // Connecting clears compete, so the session stops reporting compete until setCompete(true)
        // is called again.
        connected = true;
        compete = false;
    }

    public void touch() {
        timestamp = System.currentTimeMillis();
    }

    public void markDisconnected() {
        connected = false;
    }

    public UserCredentials getUser() {
        return user;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    @Override
    public String toString() {
        // Needs a non-null user. The token is never printed, only "***" or "null". For example,
        // farm "f1", a live user and a disconnected, non-compete session give
        // "farm=f1;user[trading mode=LIVE;<sanitized name> id=<timestamp> type=<type> token=***]".
        return
                (StringUtils.isNotEmpty(farm) ? "farm=" + farm + ";" : "") + "user[" + "trading mode=" +
                        (user.isPaperMode() ? "PAPER;" : "LIVE;") +
                        LogSanitizer.sanitize(user.getUserName()) +
                        (user.isPaperUser() ? (" paperUser=" + LogSanitizer.sanitize(user.getUserName()) + "(simulated trading)") : "") +
                        (StringUtils.isNotEmpty(user.getAliasUserName()) ? (" user name from alias=" + LogSanitizer.sanitize(user.getAliasUserName())) : "") +
                        " id=" + timestamp + " type=" + connectionType + " token=" + (user.getToken() != null ? "***" : "null") +
                        (connected ? " connected" : "") +
                        (compete ? " compete" : "") + "]";
    }
}
