/*
 * Drives the client side of authentication. A protocol header from the server starts a session on
 * an AuthenticationHandler created on first use; incoming auth bytes are fed to it, and outgoing
 * bytes are framed according to the MobileAuthParams and sent through the ConnectionController.
 * Per-service logins are kept in loginsByService, one SimpleAuthHandler per service, created on
 * the first message for that service and removed once it authenticates. Failures reported through
 * the callbacks and listeners end in onAuthFailed, which reports telemetry, drops the user's
 * stored token and stops the login timer that startSession started. Subclasses supply the user,
 * and NO_OP is an instance that ignores every event.
 */
package login;

import com.connection.auth2.AuthMethod;
import com.connection.auth2.AuthCallbackBase;
import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.AuthenticationMessage;
import com.connection.auth2.ConnectParams;
import com.connection.auth2.AuthResponseHandler;
import com.connection.auth2.AuthenticationMessageSWTK;
import com.connection.auth2.AuthenticationProtocol;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.ProtocolConfigRequest;
import com.connection.auth2.AuthState;
import com.connection.auth2.TokenData;
import com.connection.auth2.TokenHashCalculator;
import com.connection.auth2.TokenSelectAuthProcessor;
import com.connection.auth2.SimpleAuthHandler;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.UserUpdate;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.connect.BaseConnectLogic;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionParams;
import com.connection.connect.ICredentials;

import atws.shared.activity.login.LoginActLogic;
import control.ConnectionController;
import control.ErrorCode;
import control.LoginFailureReason;
import control.LoginTelemetryManager;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import messages.FixMessage;

import org.json.JSONException;
import org.json.JSONObject;

import strings.AppStrings;
import text.DelimitedTokenizer;
import text.Log2;
import text.LogMessage;
import text.StringUtils;
import utils.LogManager;
import utils.Logger2;
import utils.MacAddressProvider;
import utils.StringHelper;

public abstract class LoginProcessor implements LoginEventListener, AuthenticationHandler.AuthenticationController {

    /**
     * Null-object processor: every callback does nothing, getUser and getTokenList return null,
     * getTokenType returns NONE, and reconnect is reported as disabled and not allowed.
     */
    public static final LoginProcessor NO_OP = new LoginProcessor() {
        @Override
        public void closeSession() {
        }

        @Override
        public void onProtocolParams(ConnectParams supportedCipherSuitValue) {
        }

        @Override
        public void onTokenReceived(AuthProcessor tokenValue) {
        }

        @Override
        public void onUserUpdate(UserUpdate userValue) {
        }

        @Override
        public void onLoginResponse(FixMessage msg) {
        }

        @Override
        public String getClientIdValue() {
            return null;
        }

        @Override
        public void onNotice(String userNotice) {
        }

        @Override
        public void onChallenge(AuthCallbackBase challenge) {
        }

        @Override
        public void onAuthSuccess() {
        }

        @Override
        public void onAuthError(String errMessage) {
        }

        @Override
        public AuthMethod getTokenType() {
            return AuthMethod.NONE;
        }

        @Override
        public boolean isReconnectAllowed() {
            return false;
        }

        @Override
        public void onReconnect() {}

        @Override
        public boolean isReconnectDisabled() {
            return true;
        }

        @Override
        public UserCredentials getUser() {
            return null;
        }

        @Override
        public void showSecondFactorSelection(TokenSelectAuthProcessor challenge) {}

        @Override
        public LoadedTokenDataList getTokenList() {
            return null;
        }

        @Override
        public void onMobileAuthParams(MobileAuthParams mobileAuthParams) {}

        @Override
        public void onReconnectDelayDays(long delay) {}

        @Override
        public void requestProtocolConfig(ProtocolConfigRequest protoConfigRequest) {}

        @Override
        public void setLoginInfoCallback(LoginReply loginProtoCallbackObj) {}

        @Override
        public void onTokenMessage(AuthProcessor tokenValue, AuthenticationMessageSWTK.Payload status) {}

        @Override
        public void onRestart() {}

        @Override
        public void onMarkerRequest(String msg) {}
    };

    /**
     * Created by the first startSession and reused afterwards; closeSession aborts it and
     * onReconnected resets it, but neither clears the field. It is null before the first session,
     * which sendAuthToken, onReconnected and closeSession check for.
     */
    public AuthenticationHandler protocol;

    @Override
    public abstract UserCredentials getUser();
    /**
     * Set through setAuthParams; while it is null, sendBytes frames messages with a default
     * MobileAuthParams.
     */
    public MobileAuthParams authParams;

    /**
     * Maps each service name to the SimpleAuthHandler of its login in progress; getOrCreateLogin
     * adds entries and onAuthenticated removes them.
     */
    public final Hashtable loginsByService = new Hashtable();

    public static Map serverVersionMap;

    /**
     * Built on the first call and cached in a static field, so the simplified-mode choice for
     * "5.2a" and "5.2i" is the mode at that first call; startSession merges into a copy, not into
     * this map.
     */
    public static Map getServerVersionMap() {
        if (serverVersionMap == null) {
            serverVersionMap = new HashMap();
            serverVersionMap.put("3", AppStrings.get(AppStrings.VERSION_3));
            serverVersionMap.put("4", AppStrings.get(AppStrings.VERSION_4));
            serverVersionMap.put("4.1", AppStrings.get(AppStrings.VERSION_4_1));
            serverVersionMap.put("4.2", AppStrings.get(AppStrings.VERSION_4_2));
            serverVersionMap.put("5", AppStrings.get(AppStrings.VERSION_5));
            serverVersionMap.put("5.1", AppStrings.get(AppStrings.VERSION_5_1));
            serverVersionMap.put("5.2a", AppStrings.get(ConnectionController.isSimplifiedMode() ? AppStrings.VERSION_5_2A_ALT : AppStrings.VERSION_5_2A));
            serverVersionMap.put("5.2i", AppStrings.get(ConnectionController.isSimplifiedMode() ? AppStrings.VERSION_5_2I_ALT : AppStrings.VERSION_5_2I));
            serverVersionMap.put("6", AppStrings.get(AppStrings.VERSION_6));
        }
        return serverVersionMap;
    }

    /**
     * Turns a flat JSON object into a key-to-string map, or returns null for empty input. A parse
     * error is logged and the entries read so far are returned, which is an empty map when the
     * text does not parse as an object.
     */
    public static Map parseTokenNamesJson(String json) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }

        final Map map = new HashMap();
        try {
            final JSONObject jsonobject = new JSONObject(json);
            Iterator i = jsonobject.keys();
            while (i.hasNext()) {
                String k = (String) i.next();
                String v = jsonobject.getString(k);
                map.put(k, v);
            }
        } catch (JSONException e) {
            Logger2.logException("parseAuthTokenNamesFromJson", e);
        }
        return map;
    }

    /**
     * Passes the authentication protocol's response events to this processor: failure text, log
     * messages and error codes all end in onAuthFailed, restart and competing-state events are
     * forwarded, and a retry sends the current params again through onMobileAuthParams.
     */
    public class AuthCallbacks implements AuthResponseHandler {
        /*
         * Authentication failed
         */
        @Override
        public void onFailureMessage(String reason) {
            onFailure(new LoginFailureReason(reason));
        }

        @Override
        public void clear() {
        }

        @Override
        public void onFailure(LogMessage message) {
            LoginProcessor.this.onAuthFailed(message);
        }

        @Override
        public void onErrorCode(AuthenticationProtocol.AuthenticationErrorCode aECode) {
            LoginProcessor.this.onAuthFailed(LoginFailureReason.fromAuthErrorCode(aECode));
        }

        @Override
        public void onRestart() {
            LoginProcessor.this.onRestart();
        }

        @Override
        public void onComplete() {
        }

        @Override
        public void onCompetingState(int competingDecimal) {
            LoginProcessor.this.onCompetingState(competingDecimal);
        }

        @Override
        public void onRetry() {
            // getMobileAuthParams returns null before setAuthParams, and that null is passed on as
            // it is.
            onMobileAuthParams(getMobileAuthParams());
        }

    }

    @Override
    public AuthResponseHandler getResponseHandlerValue() {
        return callbacks;
    }

    /** The authentication passed: the backend's login reply follows. */
    @Override
    public void onAuthSuccess() {
        Logger2.log("LoginProcessor: authentication passed", true);
    }

    /** The backend tells the days until the password expires (up to 14; -1: it has expired). */
    @Override
    public void onReconnectDelayDays(long days) {
        onReconnectDelay(days);
    }

    /** The backend's answer to the connect: its protocol parameters start the session's authentication. */
    @Override
    public void onServerResponse(String protocolParams, Map services, String host, Integer port) {
        startSession(protocolParams, services);
    }

    @Override
    public void showLoginError(String errorMessage) {
        // Plain error text is wrapped in a LoginFailureReason so it follows the common failure
        // path.
        onAuthFailed(new LoginFailureReason(errorMessage));
    }

    @Override
    public void onLoginFailure(LogMessage message) {
        onAuthFailed(message);
    }

    @Override
    public void onConnecting() {
        Logger2.log("LoginProcessor: connecting", true);
    }

    @Override
    public void onWarning(String text) {
        Logger2.warning("login warning: " + text);
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onSecureRequest(String accessToken, byte[] encryptKey, Integer portfolio, String encryptedKey) {
        Logger2.log("LoginProcessor: secure request for portfolio " + portfolio, true);
    }

    @Override
    public void onAuthReset() {
        // Restarts telemetry and the login timer; getConnection() must not return null here.
        LoginTelemetryManager.getInstance().onLoginReset();
        ConnectionController.instance().getConnection().getLoginTimer().reset();
    }

    @Override
    public void sendBytes(byte[] bytes) {
        // Without params, a default MobileAuthParams decides the framing. Unless it uses plain
        // bytes, the 4-byte header is stripped and the message is marked KSMAG_ENCODED before
        // createMessage wraps it.
        MobileAuthParams params = authParams;
        if (params == null) {
            params = new MobileAuthParams();
        }
        MobileAuthParams.XYZAuthMessageType type = MobileAuthParams.XYZAuthMessageType.PLAIN_BYTES;
        if (!params.usesPlainBytes()) {
            type = MobileAuthParams.XYZAuthMessageType.KSMAG_ENCODED;
            bytes = LoginMessage.stripHeader(bytes);
        }
        ConnectionController.instance().sendMessage(params.createMessage(bytes, type));
    }

    /**
     * Returns the handler for a service, replacing the cached one when its farm id differs; e.g. a
     * handler cached for farm 1 and asked for with farm 2 is replaced by a new one. Each new
     * handler is stored and reported with the count of logins now pending, and its listener sends
     * through the ConnectionController with the service and farm id captured here.
     */
    public final SimpleAuthHandler getOrCreateLogin(final String service, final Integer farmId) {
        SimpleAuthHandler login = (SimpleAuthHandler) loginsByService.get(service);
        if (login != null && !StringUtils.equalsObjects(farmId, login.getFarmId())) {
            login = null;
        }

        if (login == null) {
            login = new SimpleAuthHandler(new SimpleAuthHandler.FarmAuthListener() {
                @Override
                public void sendFarmData(byte[] msg) {
                    // Farm data goes out under the tag "c" and auth messages under "xyz", both
                    // addressed to this service and farm.
                    ConnectionController.instance().sendServiceAuthMessage(service, msg, "c", farmId);
                }

                @Override
                public void onError(LogMessage msg) {
                    // Each error path of a service login ends in the outer processor's
                    // onAuthFailed, the same as the main login.
                    LoginProcessor.this.onAuthFailed(msg);
                }

                @Override
                public void sendAuthMessage(byte[] msg) {
                    ConnectionController.instance().sendServiceAuthMessage(service, msg, "xyz", farmId);
                }

                public void onWrongPassword() {
                    LoginProcessor.this.onAuthFailed(new LoginFailureReason("Unable login no service '" + service + "' - wrong password"));
                }

                @Override
                public void onAuthFailed(AuthenticationProtocol.AuthenticationErrorCode aECode) {
                    LoginProcessor.this.onAuthFailed(LoginFailureReason.fromAuthErrorCode(aECode));
                }

                public void onAborted() {
                    LoginProcessor.this.onAuthFailed(ErrorCode.AUTH_ABORTED);
                }

                @Override
                public void onAuthenticated() {
                    if (Logger2.isDebugEnabled()) {
                        Logger2.logDebug(StringHelper.concat("AuthenticationCompleted for service: ", service));
                    }
                    // Removing before reporting makes the count the number of services still
                    // authenticating; e.g. with two pending, the first to finish reports 1.
                    loginsByService.remove(service);
                    ConnectionController.instance().onServiceAuthCompleted(service, loginsByService.size());
                }

                public ICredentials getUser() {
                    return LoginProcessor.this.getUser();
                }

                public AuthMethod getTokenType() {
                    return LoginProcessor.this.getTokenType();
                }

                @Override
                public MobileAuthParams getMobileAuthParams() {
                    return LoginProcessor.this.getMobileAuthParams();
                }

                @Override
                public void onStarted() {
                    Logger2.log("Authentication started for service: " + service, true);
                }

                @Override
                public void onFinished() {
                    Logger2.log("Authentication finished for service: " + service, true);
                }

                /** The farm's connection, with the user and password its own login sends. */
                @Override
                public ConnectionParams getConnectionParams() {
                    // Host, port and SSL are copied from the main connection, which must exist;
                    // with no user the farm params carry no credentials.
                    ConnectionParams main = ConnectionController.instance().getConnection().params;
                    ConnectionParams farm = new ConnectionParams(service, main.host, main.port, farmId, main.ssl);
                    UserCredentials user = LoginProcessor.this.getUser();
                    if (user != null) {
                        farm.userName = user.getLogin();
                        farm.password = user.getPassword();
                    }
                    return farm;
                }

                @Override
                public AuthState getAuthState() {
                    MobileAuthParams params = LoginProcessor.this.getMobileAuthParams();
                    // AuthState.NONE is returned while no params are set.
                    return params != null ? params.getAuthState() : AuthState.NONE;
                }

            }, farmId, MacAddressProvider.instance().getDeviceName());
            loginsByService.put(service, login);
            ConnectionController.instance().onServiceAuthStarted(service, loginsByService.size());
        }
        return login;
    }

    public static Hashtable getLoginsByService(LoginProcessor loginProcessor) {
        // Hands out the live table itself, so callers see and can change the pending logins.
        return loginProcessor.loginsByService;
    }

    /**
     * The single handler returned by getResponseHandlerValue, created when the processor is
     * constructed.
     */
    public final AuthResponseHandler callbacks = new AuthCallbacks();

    @Override
    public void sendToken(String token) {
        // With no current connection the token is dropped without notice.
        Connection connection = ConnectionController.instance().getConnection();
        if (connection != null) {
            connection.sendAuthToken(token);
        }
    }

    public void sendAuthToken(String xyzAuthToken) {
        // Only logs the token into the protocol state; nothing is sent, and nothing happens before
        // the first session.
        if (protocol != null) { protocol.logProtocolState(xyzAuthToken); }
    }

    /**
     * Hook for subclasses; AuthCallbacks forwards competing-state values here.
     */
    public void onCompetingState(int decimalCompetingValue) {}

    public void onReconnected() {
        if (protocol != null) {
            protocol.resetProtocol();
        }
    }

    public void onMobileAuthMessage(String seqId, Map protocolParams, String service, Integer farmId) {
        final SimpleAuthHandler login = getOrCreateLogin(service, farmId);
        // A query that arrives without protocol parameters is given the shared server version map
        // instead.
        if (StringUtils.isEmptyMap(protocolParams)) {
            protocolParams = getServerVersionMap();
        }
        login.handleQuery(seqId, protocolParams);
    }

    /**
     * The primary token decides first: a permanent type gives PERMANENT_TOKEN, a TST type gives
     * TST_TOKEN, and any other type is logged. With no decision, a current session token gives
     * SESSION_TOKEN, otherwise PASSWORD. getUser() must not return null here.
     */
    public AuthMethod getTokenType() {
        UserCredentials u = getUser();
        AuthMethod ret = null;
        final TokenData authTokenInfo = u.getLoadedTokenDataList().getPrimaryToken();
        if (authTokenInfo != null) {
            final XYZSessionTokenType sessionTokenType = authTokenInfo.getType();
            if (sessionTokenType.isPermanentToken()) {
                ret = AuthMethod.PERMANENT_TOKEN;
            } else if (sessionTokenType.isTstToken()) {
                ret = AuthMethod.TST_TOKEN;
            }
            if (ret == null) {
                Logger2.logError("Unknown token type! Will fallback to pwd/soft" + sessionTokenType);
            }
        }

        if (ret == null) {
            if (AuthenticationHandler.currentSessionToken() != null) {
                ret = AuthMethod.SESSION_TOKEN;
            } else {
                ret = AuthMethod.PASSWORD;
            }
        }
        return ret;
    }

    /**
     * Only for a live user on a paper login: turns the current session token into a permanent
     * read-only token named by TokenHashCalculator and installs it as the current token.
     */
    public void regenerateReadOnlyToken() {
        if (!UserCredentials.isLiveUserOnPaper(getUser())) {
            return;
        }

        // Derive a read-only token only from a valid, non-TST token that is not hashed yet
        XYZSessionToken token = AuthenticationHandler.currentSessionToken();
        if (token == null || token.getTokenNumber() == null || token.getType().isTstToken() || token.isPermanent()) {
            if (token != null) {
                Log2.log("LoginProcessor->Skipped SH1-hashing for" + token, true);
            }
            return;
        }

        XYZSessionToken roToken = null;
        try {
            // If toPermanent throws, roToken stays null, and the current session token is then set
            // to null below.
            roToken = token.toPermanent(TokenHashCalculator.getTokenName());

            if (AuthenticationMessage.isLogEnabled()) {
                Logger2.log(
                    String.format("mapProdToPaper-AuthenticationProtocol: changing to read-only token: originalToken=%s newReadOnlyToken=%s",
                        new Object[] {token.describe(), roToken == null ? null : roToken.describe()}), true);
            }
        } catch (Throwable e) {
            Log2.error("Failed to regenerate sesion token for live user with paper login", e);
        }

        AuthenticationHandler.setCurrentSessionToken(roToken);
    }

    @Override
    public void onProtocolHeader(String protocolParamsHeader, Map protocolParams, String seqId, Integer farm) {
        // Telemetry gets every header; with no sequence id the header starts the main session,
        // otherwise it goes to the per-service path.
        LoginTelemetryManager.getInstance().submitAuthConfig(protocolParamsHeader);

        if (StringUtils.isEmpty(seqId)) {
            startSession(protocolParamsHeader, protocolParams);
        } else {
            onMobileAuthMessage(protocolParamsHeader, protocolParams, seqId, farm);
        }
    }

    @Override
    public void onServiceSeqId(String seqId) { }

    @Override
    public MobileAuthParams getMobileAuthParams() {
        return authParams;
    }

    @Override
    public void onAuthFailed(LogMessage errMessage) {
        // Reports to telemetry, removes the stored token for the current user name when there is
        // one, and stops the login timer; the connection must exist.
        LoginTelemetryManager.getInstance().reportLogMessage(errMessage);
        UserCredentials u = getUser();
        String username = (u != null) ? u.getUserName() : null;
        if (StringUtils.isNotEmpty(username)) {
            LoginActLogic.removeUserToken(username);
        }
        ConnectionController.instance().getConnection().getLoginTimer().stop();
    }

    @Override
    public void onMobileAuthMessage(byte[] authMessage, MobileAuthParams.XYZAuthMessageType xyzAuthMsgType) {
        try {
            byte[] data = null;
            // A null message is only logged, and nothing reaches the protocol.
            if (authMessage == null) {
                Logger2.logError("authMessage is null");
            } else {
                // Message types that lack the header and total length are wrapped first, so the
                // protocol always gets a framed message.
                if (xyzAuthMsgType.missingHeaderAndTotalMsgLength()) {
                    data = AuthenticationHandler.wrapMessage(authMessage);
                } else {
                    data = authMessage;
                }
                // protocol is created by startSession; any exception here, including one from a
                // protocol that was never created, is caught below.
                protocol.processIncoming(data, data.length);
            }
        } catch (Exception e) {
            // Internal errors are reported twice with the same localized text: as a login failure
            // with an internal-error reason, then through onAuthError.
            final String message = AppStrings.get(AppStrings.AUTH_INTERNAL_ERROR) + " " + LogManager.describe(e);
            Logger2.logException("auth error: " + e, e);
            onAuthFailed(new LoginFailureReason(message, "auth:internal error"));
            onAuthError(message);
        }
    }

    @Override
    public void onServiceAuthMessage(String service, byte[] mobileAuthMessage, Integer farmId, String resumeToken) {
        // Responses use the same get-or-create path, so a response for a new service or a
        // different farm id creates a fresh handler.
        final SimpleAuthHandler login = getOrCreateLogin(service, farmId);
        login.handleAuthResponse(mobileAuthMessage, resumeToken, getServerVersionMap());
    }

    @Override
    public void onProtocolFinished() {
    }

    public void setAuthParams(MobileAuthParams authParams) {
        this.authParams = authParams;
    }

    public void startSession(String protocolParamHeader, Map aSupportedServices) {
        // Starts the login timer and tells the connect logic that login has begun before anything
        // is parsed.
        ConnectionController.instance().getConnection().getLoginTimer().start();

        BaseConnectLogic.instance().onLoginStarted();

        if (protocol == null) {
            protocol = new AuthenticationHandler(this, true, new utils.Logger("LoginProcessor"));
        }

        final String loginMsgTestReqDelimeter = ";";
        final DelimitedTokenizer tokenizer = new DelimitedTokenizer(protocolParamHeader, loginMsgTestReqDelimeter);
        final String protoParamHdrToBeSent = tokenizer.nextToken();
        // The first token is sent as the protocol header, and the text from the first ';' on, with
        // the semicolon, becomes the heartbeat parameters; e.g. "P1;hb=30" gives ";hb=30". A
        // header with no ';' makes indexOf return -1, and substring throws.
        final String heartbeatParams = protocolParamHeader.substring(protocolParamHeader.indexOf(';'));

        // Services sent by the server are layered over a copy of the default version map, so an
        // entry with the same key replaces the default and the cached map stays unchanged.
        final Map versionMap = new HashMap(getServerVersionMap());
        if (!StringUtils.isEmptyMap(aSupportedServices)) {
            versionMap.putAll(aSupportedServices);
        }
        aSupportedServices = versionMap;

        LoginTelemetryManager.getInstance().xyzStart();

        protocol.processProtocolParams(protoParamHdrToBeSent,
                heartbeatParams,
                aSupportedServices);
    }

    public void closeSession() {
        // Aborts the protocol only if a session has ever started; the handler object is kept for
        // reuse.
        if (protocol != null) {
            protocol.abortProtocol();
        }
    }
}
