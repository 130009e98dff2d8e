package com.connection.auth2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.connection.connect.ConnectionParams;
import com.connection.connect.ICredentials;

import text.BigNumber;
import text.Logger;
import tokens.TokenChoice;

/**
 * The authentication exchange of one login (see /work/notes/wire.md, "login exchange"). It keeps
 * the state of the password-authenticated key exchange that the XYZ messages (777) drive: the
 * group (modulus, generator), the client's random exponent and public value, the server's random
 * value and secret (salt), the session key that both sides derive (the session token), then the
 * second-factor steps (SWCR, IBTK, SWTK, TST, ST messages) and the end (771 id 3).
 * Completed/successful are the names the handler reads for finished/authenticated.
 */
public class AuthenticationProtocol {

    /** Why an authentication failed, as the backend or the exchange reports it. */
    public enum AuthenticationErrorCode {
        SILENT,
        INTERNAL_ERROR,
        INCORRECT_SECURITY_CODE,
        INCORRECT_MOBILE_AUTH_APP_CODE,
        SECURE_CODE_CARD_HAS_EXPIRED,
        DISCONNECTED_BY_CONCURRENT,
        READ_ONLY_LOGIN_FAILED,
        TST_LOGIN_FAILED
    }

    /** The group of the key exchange: the 1024-bit safe prime of RFC 5054 with generator 2. */
    public static final BigNumber MODULUS = new BigNumber(
            "EEAF0AB9ADB38DD69C33F80AFA8FC5E86072618775FF3C0B9EA2314C9C256576D674DF7496EA81D3383B4813D692C6E0"
            + "E0D5D8E250B98BE48E495C1D6089DAD15DC7D7B46154D6B6CE8EF4AD69B15D4982559B297BCF1885C529F566660E57EC"
            + "68EDBC3C05726CC02FD4CBF4976EAA9AFD5138FE8376435B9FC61D2FC0EB06E3", 16);
    public static final BigNumber GENERATOR = BigNumber.valueOf(2);

    /** Option bit of the protocol parameters: a second factor follows the password. */
    public static final long OPTION_SECOND_FACTOR = 32L;

    /** The token data of the last login, which a reconnect reuses. */
    private static volatile TokenData s_reconnectTokenData;

    private final ICredentials user;
    private final ConnectionParams connectionParams;
    private final String clientId;
    private final Logger logger;

    private int version;
    private int mode;
    private long options;
    private List tstGroupIds = Collections.emptyList();
    private int secondFactorType = TokenChoice.TYPE_DEFAULT;
    private String secondFactorId = "";
    private String secondFactorName = "";
    private final List secondFactorChoices = new ArrayList();
    private int xyzMaskId;
    private BigNumber pc;
    private TokenData tokenData;
    private XYZSessionToken sessionToken;
    private final int nonce = AuthCryptoUtils.random.nextInt(Integer.MAX_VALUE);

    private boolean finished;
    private boolean authenticated;
    private boolean aborted;

    private BigNumber sessionId;
    private BigNumber clientSecret;
    private BigNumber clientRandom;
    private BigNumber clientPublic;
    private BigNumber serverRandom;
    private BigNumber serverSecret;

    private int authType;
    private int rights;
    private int timeout;
    private int verificationType;

    /** The exchange of an app login, for the user on the client (device) id. */
    public AuthenticationProtocol(ICredentials user, String clientId, Logger logger) {
        this.user = user;
        this.connectionParams = null;
        this.clientId = clientId;
        this.logger = logger;
    }

    /** The exchange of a farm login, whose user and password the connection parameters carry. */
    public AuthenticationProtocol(ConnectionParams connectionParams, String domainName, Logger logger) {
        this.user = null;
        this.connectionParams = connectionParams;
        this.clientId = domainName;
        this.logger = logger;
    }

    /**
     * Token data -> session token: the token bytes (the key store's are decrypted first), combined
     * with the pc that the backend sent for this login when there is one. Throws when the token
     * holds no bytes or can't be decrypted.
     */
    public static XYZSessionToken createSessionToken(TokenData tokenData, BigNumber pc) throws SessionCoding.CodingException {
        TokenByteData byteData = tokenData.getByteData();
        byte[] bytes = byteData.getBytes();
        try {
            if (byteData.getEncryption() == TokenByteData.ENCRYPTION.STORAGE) {
                bytes = core.TokenStore.getInstance().decrypt(new EncryptedTokenData(bytes), tokenData.getType()).getData();
            }
        } catch (RuntimeException e) {
            throw new SessionCoding.CodingException("Token " + tokenData.getType() + " can't be decrypted: " + e);
        }
        if (bytes == null || bytes.length == 0) {
            throw new SessionCoding.CodingException("Token " + tokenData.getType() + " holds no bytes");
        }
        if (pc != null) {
            bytes = SessionCoding.combine(AuthCryptoUtils.stripLeadingZero(pc.toByteArray()), AuthCryptoUtils.stripLeadingZero(bytes));
        }
        return new XYZSessionToken(new BigNumber(1, bytes), tokenData.getType(), tokenData.getFlags());
    }

    /**
     * Starts the exchange: with the token of the login (token data, or the session token kept from
     * the login before where the header's mask asks for a token) an ST hello (772 id 1) that names
     * the token kind, else the XYZ hello (777 id 1) with the user name; the backend answers with
     * the challenge of that kind.
     */
    public void start(AuthCallback callback) {
        finished = false;
        authenticated = false;
        aborted = false;
        callback.onAuthStarted();
        if (sessionToken != null && (tokenData != null || xyzMaskId != 0)) {
            AuthenticationMessageST hello = new AuthenticationMessageST(1, logger);
            hello.token = sessionToken.getType().tokenName();
            hello.challenge = getUserName();
            callback.send(hello);
        } else {
            XYZAuthMessage hello = new XYZAuthMessage(1, logger);
            hello.clientIdentity = getUserName();
            hello.challenge = clientId;
            callback.send(hello);
        }
    }

    /** After the second factor was chosen: asks the backend for the challenge of that factor. */
    public void startTokenAuthentication(AuthCallback callback) {
        AuthenticationMessageSWTK select = new AuthenticationMessageSWTK(1, logger);
        select.tokenType = secondFactorType;
        select.tokenId = secondFactorId;
        callback.send(select);
    }

    /** The backend asked to choose a second factor: the choices go to the one who picks. */
    public void startTokenSelection(AuthCallback callback) {
        callback.onTokenChallenge(new TokenSelectAuthProcessor(getSecondFactorChoices(), getSecondFactorInfo()) {
            @Override
            public BigNumber computeKey() {
                return processTokenCheck(AuthenticationProtocol.this, callback, logger);
            }

            @Override
            public void onError(String errCode) {
                callback.onAuthError(errCode);
            }

            @Override
            public void selectToken(TokenChoice tokenChoice) {
                setSecondFactorType(tokenChoice.type);
                setSecondFactorId(tokenChoice.id);
                setSecondFactorName(tokenChoice.name);
                secondFactorChoices.clear();
                startTokenAuthentication(callback);
            }
        });
    }

    /** A farm login: sends its query (ST hello with the session token, else the XYZ hello). */
    public void sendQuery(AuthCallback callback) {
        start(callback);
    }

    public void abort() {
        aborted = true;
        finished = true;
        authenticated = false;
    }

    public boolean isAborted() {
        return aborted;
    }

    /** The token the login holds for a second factor (permanent or TST), which answers it; else null. */
    public BigNumber getSavedToken() {
        XYZSessionToken token = sessionToken;
        return token != null && token.getType().isPermanentOrTstToken() ? token.getTokenNumber() : null;
    }

    /**
     * 5: the password (client proof) ends the exchange; 4: the backend announced (option bit
     * OPTION_SECOND_FACTOR) that a second-factor step follows it, so a PASSED does not finish.
     */
    public int getLastSubState() {
        return (options & OPTION_SECOND_FACTOR) != 0 ? 4 : 5;
    }

    public int getTokenSelectionCount() {
        return needsSecondFactorSelection() ? secondFactorChoices.size() : 0;
    }

    /** The backend offered second factors to choose from (SWTK "selection") and none is chosen yet. */
    public boolean needsSecondFactorSelection() {
        return !secondFactorChoices.isEmpty() && secondFactorType == TokenChoice.TYPE_DEFAULT;
    }

    /** The second factors the backend offers (TokenChoice), from "type;id;name" items joined by '|'. */
    public void setSecondFactorChoices(String encoded) {
        secondFactorChoices.clear();
        if (encoded != null) {
            for (String item : encoded.split("\\|")) {
                if (!item.trim().isEmpty()) {
                    secondFactorChoices.add(TokenChoice.parse(item, null));
                }
            }
        }
    }

    public List getSecondFactorChoices() {
        return new ArrayList(secondFactorChoices);
    }

    public String getSecondFactorInfo() {
        return secondFactorName;
    }

    /** Who logs in where, for the processors of the challenges. */
    public String getSessionInfo() {
        return getUserName() + "@" + clientId;
    }

    public String getUserName() {
        if (user != null) {
            return user.getLogin();
        }
        return connectionParams != null ? connectionParams.getUserName() : null;
    }

    public String getPassword() {
        if (user != null) {
            return user.getPassword();
        }
        return connectionParams != null ? connectionParams.getPassword() : null;
    }

    public ICredentials getUser() {
        return user;
    }

    public BigNumber getModulus() {
        return MODULUS;
    }

    public BigNumber getGenerator() {
        return GENERATOR;
    }

    public int getNonce() {
        return nonce;
    }

    public TokenData getReconnectTokenData() {
        return s_reconnectTokenData;
    }

    /** The token of the login; the session token is made of it with the pc set before. */
    public void setTokenData(TokenData tokenData) throws SessionCoding.CodingException {
        this.tokenData = tokenData;
        s_reconnectTokenData = tokenData;
        sessionToken = tokenData == null ? null : createSessionToken(tokenData, pc);
    }

    public TokenData getTokenData() {
        return tokenData;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isCompleted() {
        return isFinished();
    }

    public void setCompleted(boolean completed) {
        setFinished(completed);
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isSuccessful() {
        return isAuthenticated();
    }

    public void setSuccessful(boolean successful) {
        setAuthenticated(successful);
    }

    public XYZSessionToken getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(XYZSessionToken sessionToken) {
        this.sessionToken = sessionToken;
    }

    public BigNumber getPc() {
        return pc;
    }

    public void setPc(BigNumber pc) {
        this.pc = pc;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setOptions(long options) {
        this.options = options;
    }

    public void setTstGroupIds(List tstGroupIds) {
        this.tstGroupIds = tstGroupIds == null ? Collections.emptyList() : tstGroupIds;
    }

    public List getTstGroupIds() {
        return tstGroupIds;
    }

    public void setSecondFactorType(int type) {
        secondFactorType = type;
    }

    public int getSecondFactorType() {
        return secondFactorType;
    }

    public void setSecondFactorId(String id) {
        secondFactorId = id;
    }

    public void setSecondFactorName(String name) {
        secondFactorName = name;
    }

    public void setXyzMaskId(int xyzMaskId) {
        this.xyzMaskId = xyzMaskId;
    }

    public int getXyzMaskId() {
        return xyzMaskId;
    }

    public void setSessionId(BigNumber sessionId) {
        this.sessionId = sessionId;
    }

    public BigNumber getSessionId() {
        return sessionId;
    }

    public void setClientSecret(BigNumber clientSecret) {
        this.clientSecret = clientSecret;
    }

    public void setClientRandom(BigNumber clientRandom) {
        this.clientRandom = clientRandom;
    }

    public BigNumber getClientRandom() {
        return clientRandom;
    }

    public void setClientPublic(BigNumber clientPublic) {
        this.clientPublic = clientPublic;
    }

    public BigNumber getClientPublic() {
        return clientPublic;
    }

    public void setServerRandom(BigNumber serverRandom) {
        this.serverRandom = serverRandom;
    }

    public BigNumber getServerRandom() {
        return serverRandom;
    }

    public void setServerSecret(BigNumber serverSecret) {
        this.serverSecret = serverSecret;
    }

    public BigNumber getServerSecret() {
        return serverSecret;
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public void setRights(int rights) {
        this.rights = rights;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setVerificationType(int verificationType) {
        this.verificationType = verificationType;
    }

    /**
     * Hears the steps of the exchange: the messages to send, the challenges the user must answer,
     * the outcome. Each hearer takes the steps it cares for. send and sendMessage end in onMessage.
     */
    public interface AuthCallback {
        /** A message to send to the backend; null when a step sends nothing (then the state is checked). */
        default void send(AuthenticationMessage message) {
            sendMessage(message);
        }

        default void sendMessage(AuthenticationMessage message) {
            onMessage(message);
        }

        default void onMessage(AuthenticationMessage message) {
        }

        /** The backend asks for a token (soft token, key, second-factor choice): the processor takes the answer. */
        default void onTokenChallenge(AuthProcessor processor) {
            onTokenReceived(processor);
        }

        /** The backend asks for a security code: the processor takes the answer. */
        default void onCodeChallenge(AuthCallbackBase processor) {
            onChallenge(processor);
        }

        default void onChallenge(AuthCallbackBase processor) {
        }

        default void onTokenReceived(AuthProcessor processor) {
        }

        /** The backend asks for the mobile key app's answer (SWTK). */
        default void onSwtkChallenge(AuthProcessor processor, AuthenticationMessageSWTK.ChallengeInfo info) {
            onTokenMessage(processor, info.payload);
        }

        default void onTokenMessage(AuthProcessor processor, AuthenticationMessageSWTK.Payload payload) {
        }

        default void onUserUpdate(UserUpdate userUpdate) {
        }

        default void onResult(AuthHandler.AuthResult result) {
        }

        /** The backend wants the login over a secure connection. */
        default void onSslRequired() {
            onAuthFailed();
        }

        /** The second factor was confirmed through an SMS. */
        default void onFinishedBySms() {
        }

        default void onStarted() {
        }

        default void onAuthStarted() {
            onStarted();
        }

        default void onFinished() {
        }

        default void onCancelled() {
        }

        default void onAuthReset() {
        }

        default void showStatus(String status) {
        }

        default void onAuthFailed(AuthenticationErrorCode code) {
            onErrorCode(code);
        }

        default void onAuthFailed() {
        }

        default void onErrorCode(AuthenticationErrorCode code) {
        }

        default void onError(String text) {
            onAuthError(text);
        }

        default void onAuthError(String text) {
        }

        default void reportError(String text) {
            onError(text);
        }
    }
}
