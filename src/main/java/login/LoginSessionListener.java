/*
 * Declares what a login session owner must provide: boolean queries about session state
 * (connection, login progress, tokens, read-only and paper availability, email confirmation) and
 * callbacks for each login stage. Those stages run from receiving connect parameters, server info,
 * credentials and session data, through factor selection and second-factor authentication, to
 * login, redirect, logout and disconnection. There are no default methods, so every implementer
 * supplies all of them.
 */
package login;

import atws.shared.web.WebAppParams;

import com.connection.auth2.AuthCallbackBase;
import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthenticationMessageSWTK;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.ConnectParams;
import com.connection.auth2.ProtocolConfigRequest;
import com.connection.auth2.TokenSelectAuthProcessor;
import com.connection.auth2.UserUpdate;
import com.connection.auth2.XYZSessionTokenType;

import text.LogMessage;

public interface LoginSessionListener {

    boolean isLoggedIn();

    void setAuthListener(ConnectParams listener);

    void onServiceError(LogMessage msg, MobileAuthParams mobileLoginParams);

    void handleSessionData(ProtocolConfigRequest msg);

    boolean isReadOnlyAllowed();

    boolean isLoginFinished();

    void onSessionClosed();

    boolean isPaperAllowed();

    void resetDsa();

    boolean isTokenValid();

    void addLoginProgress(int percent);

    boolean isDsaEnabled();

    XYZSessionTokenType sessionTokenType();

    boolean isConnected();

    void setServerInfo(AuthCallbackBase serverInfo);

    boolean isEmailConfirmationPending();

    void setCredentials(AuthProcessor credentials);

    LoadedTokenDataList readTokens(LoadedTokenDataList.ReadTokensMode readMode);

    void setAuthResponseHandler(UserUpdate handler);

    boolean hasToken();

    /**
     * Takes the same LoginReply type that LoginResponseHandler hands to
     * LoginEventListener.setLoginInfoCallback, together with the connection's MobileAuthParams.
     */
    void onLogin(LoginReply callback, MobileAuthParams connectionParams);

    void reconnect();

    void redirect(String userName);

    void onLogoutRequested(WebAppParams authParams);

    void onCompetition(String errorMessage);

    void onAuthFailure(String token, MobileAuthParams connectionParams);

    void onLoggedOut();

    void onDisconnected();

    /** The days until the password expires (the backend tells up to 14), -1 when it has expired. */
    void onPasswordExpiry(long daysLeft);

    void onFactorSelection(TokenSelectAuthProcessor selector);

    void onLogoutTask(boolean dueServerError);

    void onSecondFactorAuth(AuthProcessor authProcessor, AuthenticationMessageSWTK.Payload callback);

    /**
     * Accepts a Runnable to be run after login; the interface leaves the timing and thread of the
     * task to the implementer.
     */
    void runAfterLogin(Runnable task);
}
