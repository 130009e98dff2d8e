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

/**
 * Every member is abstract and no default behavior is declared. Each implementation must supply
 * all of the login, token, session and connection handling below.
 */
public interface LoginSessionListener {

    boolean isLoggedIn();

    void setAuthListener(ConnectParams listener);

    void startAuthWithParams(LogMessage msg, MobileAuthParams mobileLoginParams);

    void handleSessionData(ProtocolConfigRequest msg);

    boolean isReadOnly();

    boolean isSessionActive();

    void clearSession();

    boolean isRestartRequired();

    void resetAuthState();

    boolean isTokenExpired();

    void setRetryCount(int retryCount);

    boolean isSecondFactorRequired();

    XYZSessionTokenType getTokenType();

    boolean isConnected();

    void setServerInfo(AuthCallbackBase serverInfo);

    boolean isMobileAuthRequired();

    void setCredentials(AuthProcessor credentials);

    LoadedTokenDataList readLoadedTokens(LoadedTokenDataList.ReadTokensMode readMode);

    void setAuthResponseHandler(UserUpdate handler);

    boolean hasStoredTokens();

    void startLoginWithCallback(LoginReply callback, MobileAuthParams connectionParams);

    void reconnect();

    void setUserName(String userName);

    void setWebAuthContext(WebAppParams authParams);

    void setErrorMessage(String errorMessage);

    void loginWithToken(String token, MobileAuthParams connectionParams);

    void logout();

    void refresh();

    /**
     * The value is in milliseconds. A long holds spans beyond Integer.MAX_VALUE ms, which is about
     * 24.8 days.
     */
    void setTimeout(long timeoutInMillis);

    void setTokenListener(TokenSelectAuthProcessor selector);

    void setRememberMe(boolean rememberMe);

    void handleAuthMessage(AuthProcessor authProcessor, AuthenticationMessageSWTK.Payload callback);

    void runAfterLogin(Runnable task);
}
