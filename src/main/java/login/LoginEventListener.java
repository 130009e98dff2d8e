/*
 * Callback interface, extending ConnectionListener, that receives login progress.
 * LoginResponseHandler sends each server login reply to at most one of setLoginInfoCallback,
 * onNotice, onWarning or onLoginFailure.
 */
package login;

import com.connection.auth2.MobileAuthParams;

import java.util.Map;

import messages.FixMessage;

import text.LogMessage;

public interface LoginEventListener extends com.connection.connect.ConnectionListener {

    void showLoginError(String errorMessage);

    void onConnecting();

    void onServerResponse(String serverVersion, Map debugExtraMap, String serverTime, Integer serverLoginTime);

    void onWarning(String text);

    /**
     * Receives a LoginReply whose getters read fields from the login message on each call, rather
     * than holding copied values.
     */
    void setLoginInfoCallback(LoginReply loginInfoCallback);

    void onNotice(String noticeMsg);

    /**
     * Receives both ErrorCode and LoginFailureReason instances from LoginResponseHandler, so each
     * of those types is usable as a LogMessage.
     */
    void onLoginFailure(LogMessage logMsg);

    void onMobileAuthMessage(byte[] message, MobileAuthParams.XYZAuthMessageType authType);

    void onMobileAuthParams(MobileAuthParams mobileAuthParams);

    void onLoginResponse(FixMessage message);

    void onSecureRequest(String accessToken, byte[] wstEncryptKey, Integer edsDevicePortfolio, String waffrEncryptedKey);

    void onDisconnected();

    void onReconnect();
}
