/*
 * Runs client-side authentication over one connection in one of two modes: a challenge-response
 * exchange framed by class ids, or a message-based exchange driven by AuthenticationProtocol. One
 * process-wide handler is kept in currentHandler, which starts as a placeholder whose methods
 * mostly log a stack trace and return null or false. Static helpers read and write the session
 * token and pc through whichever handler is current. processProtocolParams parses the server's
 * semicolon-separated parameters, fixes authMode, and then either sends an auth request or starts
 * the protocol. processIncoming then routes each received frame by that mode, and protocol events
 * come back through protocolCallback to the controller and the response handler.
 */
package com.connection.auth2;

import com.connection.connect.ICredentials;
import functions.IndexMapper;
import tokens.TokenChoice;
import text.BigNumber;
import utils.DelimitedTokenizer;
import text.Log2;
import utils.LogMessage;
import utils.Logger;
import utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class AuthenticationHandler extends AuthHandler {
    /**
     * Placeholder handler used whenever no real handler is installed; callers detect it by
     * identity (!= nullHandler) rather than by null. Its controller methods log through
     * logNullCall and return null or false, except isReconnectDisabled and getMobileAuthParams,
     * which return without logging.
     */
    public static final AuthenticationHandler nullHandler = new AuthenticationHandler(new AuthenticationController() {

        @Override
        public void sendBytes(byte[] bytes) {
            logNullCall();
        }

        @Override
        public boolean isReconnectAllowed() {
            logNullCall();
            return false;
        }

        @Override
        public void onAuthSuccess() {
            logNullCall();
        }

        @Override
        public void onProtocolParams(ConnectParams connectParams) {
            logNullCall();
        }

        @Override
        public ICredentials getUser() {
            logNullCall();
            return null;
        }

        @Override
        public void onAuthError(String msg) {
            logNullCall();
        }

        @Override
        public LoadedTokenDataList getTokenList() {
            logNullCall();
            return null;
        }

        @Override
        public void requestProtocolConfig(ProtocolConfigRequest logTarget) {
            logNullCall();
        }

        @Override
        public String getClientIdValue() {
            logNullCall();
            return null;
        }

        @Override
        public AuthResponseHandler getResponseHandlerValue() {
            logNullCall();
            return null;
        }

        // Returns false without logging, unlike most placeholder members.
        @Override
        public boolean isReconnectDisabled() {
            return false;
        }

        @Override
        public void onChallenge(AuthCallbackBase challenge) {
            logNullCall();
        }

        @Override
        public void onTokenReceived(AuthProcessor authProcessor) {
            logNullCall();
        }

        @Override
        public void onUserUpdate(UserUpdate userUpdate) {
            logNullCall();
        }

        @Override
        public void onAuthReset() {
            logNullCall();
        }

        @Override
        public MobileAuthParams getMobileAuthParams() {
            return null;
        }

        @Override
        public void onReconnectDelayDays(long days) {
            logNullCall();
        }

        @Override
        public void showSecondFactorSelection(TokenSelectAuthProcessor tokenSelectProcessor) {
            logNullCall();
        }

        @Override
        public void onTokenMessage(AuthProcessor authProcessor, AuthenticationMessageSWTK.Payload authenticationMessage) {
            logNullCall();
        }

        // A fresh Exception is logged only for its stack trace, which shows which caller reached
        // the placeholder controller.
        public final void logNullCall() {
            Log2.logStackTrace("AuthenticationHandler.NULL.IAuthenticationController", new Exception());
        }
    }, false, new Logger("AuthenticationHandler")) {
        // The token and pc getters return null silently, while every setter here logs and discards
        // its argument, so nothing can be stored in the placeholder.
        @Override
        public XYZSessionToken getSessionToken() {
            return null;
        }

        @Override
        public XYZSessionToken setSessionToken(XYZSessionToken sessionToken) {
            logNullCall();
            return null;
        }

        @Override
        public BigNumber getPc() {
            return null;
        }

        @Override
        public BigNumber setPc(BigNumber reference) {
            logNullCall();
            return null;
        }

        @Override
        public XYZSessionToken setSessionTokenNumber(BigNumber reference) {
            logNullCall();
            return null;
        }

        public final void logNullCall() {
            Log2.logStackTrace("AuthenticationHandler.NULL.", new Exception());
        }
    };
    /**
     * Holds the handler that every static helper acts on. The constructor with replaceCurrent and
     * resetAuthKeys swap it atomically with getAndSet. Because of the initializer below it is
     * never null unless it is set to null directly.
     */
    public static final AtomicReference<AuthenticationHandler> currentHandler;


    static {
        // Runs after the nullHandler field initializer because static initialization follows
        // textual order, so the set stores a non-null placeholder.
        currentHandler = new AtomicReference();
        currentHandler.set(nullHandler);
    }

    // 0: challenge based authentication, 1: XYZ protocol
    public int authMode;
    /**
     * Null until startXYZAuthentication builds a new instance; logProtocolState, resetProtocol and
     * abortProtocol check for null, whereas processXYZMessage and selectSecondFactor assume the
     * protocol has already started.
     */
    public AuthenticationProtocol protocol;
    public final AuthenticationController controller;

    /**
     * Static flag shared by all handlers; when true, processProtocolParams logs the demo and paper
     * user mappings.
     */
    public static boolean overrideActive = false;

    public final Logger logger;

    /**
     * Parses the frames of mode 1 after stripHeader has removed the 8-byte header.
     */
    public final AuthenticationMessageReceiver messageParser;

    /**
     * Receives every protocol event and forwards it to the controller or the response handler; it
     * is passed to protocol.start and to each parsed message's process call.
     */
    public final AuthenticationProtocol.AuthCallback protocolCallback;


    /**
     * Uses replaceCurrent false, so the new handler is not installed in currentHandler and takes
     * over no keys.
     */
    public AuthenticationHandler(AuthenticationController authenticationHandler, Logger logger2) {
        this(authenticationHandler, false, logger2);
    }


    /**
     * The callback reads controller, logger and protocol through static accessors when an event
     * arrives, not at construction time. With replaceCurrent, this handler becomes current and
     * copies the session token and pc from the previous real handler; nothing is copied when the
     * previous one was the placeholder.
     */
    public AuthenticationHandler(AuthenticationController authenticationController, boolean replaceCurrent, Logger logger2) {
        this.protocolCallback = new AuthenticationProtocol.AuthCallback() {
            @Override
            public void onAuthError(String str) {
                if (AuthenticationHandler.getLogger(AuthenticationHandler.this).extLogEnabled()) {
                    AuthenticationHandler.getLogger(AuthenticationHandler.this).debug("authError: " + str);
                }
                AuthenticationHandler.getController(AuthenticationHandler.this).onAuthError(str);
            }

            @Override
            public void showStatus(String status) {
                AuthenticationHandler.getResponseHandlerOf(AuthenticationHandler.this).showStatus(status);
            }

            @Override
            public void onAuthStarted() {
                AuthenticationHandler.getResponseHandlerOf(AuthenticationHandler.this).onAuthStarted();
            }

            @Override
            public void onChallenge(AuthCallbackBase authenticationCallback) {
                AuthenticationHandler.getController(AuthenticationHandler.this).onChallenge(authenticationCallback);
            }

            @Override
            public void onTokenReceived(AuthProcessor authProcessor) {
                AuthenticationHandler.getController(AuthenticationHandler.this).onTokenReceived(authProcessor);
            }

            @Override
            public void onAuthFailed() {
                AuthenticationHandler.getResponseHandlerOf(AuthenticationHandler.this).onAuthFailed();
            }

            @Override
            public void onErrorCode(AuthenticationProtocol.AuthenticationErrorCode errorCode) {
                AuthenticationHandler.getResponseHandlerOf(AuthenticationHandler.this).onErrorCode(errorCode);
            }

            @Override
            public void onUserUpdate(UserUpdate userUpdate) {
                AuthenticationHandler.getController(AuthenticationHandler.this).onUserUpdate(userUpdate);
            }

            @Override
            public void onAuthReset() {
                AuthenticationHandler.getController(AuthenticationHandler.this).onAuthReset();
            }

            @Override
            public void onMessage(AuthenticationMessage authenticationMessage) {
                // Outgoing protocol messages are sent and the response handler's state is updated
                // from the message before anything else is done.
                if (authenticationMessage != null) {
                    AuthenticationHandler.sendMessageOf(AuthenticationHandler.this, authenticationMessage);
                    AuthenticationHandler.getResponseHandlerOf(AuthenticationHandler.this).setState(authenticationMessage.getState());
                }
                // onMessageProcessed is skipped for a null message and for a message with code
                // 772.
                if (!(authenticationMessage == null || authenticationMessage.code == 772)) {
                    AuthenticationHandler.getResponseHandlerOf(AuthenticationHandler.this).onMessageProcessed();
                }
                // The completion check also runs for a null message, so a protocol that finishes
                // without sending anything still reaches the success or failure handling.
                if (AuthenticationHandler.getProtocol(AuthenticationHandler.this).isCompleted()) {
                    AuthenticationHandler.getLogger(AuthenticationHandler.this).log("Authentication completed.", AuthenticationMessage.isLogEnabled());
                    if (AuthenticationHandler.getProtocol(AuthenticationHandler.this).isSuccessful()) {
                        // Session token and pc are stored on the handler before either branch
                        // below, so both the second-factor path and onAuthSuccess see them.
                        AuthenticationHandler.this.setSessionToken(AuthenticationHandler.getProtocol(AuthenticationHandler.this).getSessionToken());
                        AuthenticationHandler.this.setPc(AuthenticationHandler.getProtocol(AuthenticationHandler.this).getPc());
                        // onAuthSuccess is not called on this path. It waits until the user picks
                        // a second factor, after which selectToken restarts the protocol.
                        if (AuthenticationHandler.getProtocol(AuthenticationHandler.this).needsSecondFactorSelection()) {
                            AuthenticationHandler.this.selectSecondFactor();
                            return;
                        }
                        AuthenticationHandler.getController(AuthenticationHandler.this).onAuthSuccess();
                        return;
                    }
                    // On failure, keys are cleared before the response handler is told of the
                    // failure and cleared.
                    AuthenticationHandler.this.clearKeys();
                    AuthenticationHandler.getResponseHandlerOf(AuthenticationHandler.this).onAuthFailed();
                    AuthenticationHandler.getResponseHandlerOf(AuthenticationHandler.this).clear();
                }
            }

            @Override
            public void onTokenMessage(AuthProcessor authProcessor, AuthenticationMessageSWTK.Payload authenticationMessage) {
                AuthenticationHandler.getController(AuthenticationHandler.this).onTokenMessage(authProcessor, authenticationMessage);
            }
        };
        this.controller = authenticationController;
        this.logger = logger2;
        this.messageParser = new AuthenticationMessageReceiver(logger2);
        if (replaceCurrent) {
            AuthenticationHandler previous = currentHandler.getAndSet(this);
            if (previous != nullHandler) {
                setSessionToken(previous.getSessionToken());
                setPc(previous.getPc());
            }
        }
    }

    /**
     * This and the following static accessors take the handler explicitly; the anonymous classes
     * in this file call them with AuthenticationHandler.this.
     */
    public static void resetProtocolOf(AuthenticationHandler authenticationHandler) {
        authenticationHandler.resetProtocol();
    }

    public static void sendMessageOf(AuthenticationHandler authenticationHandler, AuthenticationMessage authenticationMessage) {
        authenticationHandler.sendXYZMessage(authenticationMessage);
    }

    public static boolean isLongPasswordAllowed() {
        return AuthHandler.longPwdAllowed;
    }

    /**
     * Clears only the current handler's session token; the pc stays and the handler stays
     * installed. Nothing happens when the placeholder is current.
     */
    public static void resetHandler() {
        AuthenticationHandler authenticationHandler = currentHandler.get();
        if (authenticationHandler != nullHandler) {
            authenticationHandler.setSessionToken(null);
        }
    }

    // SHA-1 over the salt and the token number
    public static BigNumber hashToken(BigNumber tokenNumber, String salt) {
        // Both inputs go through their BigNumber byte form and stripLeadingZero before hashing, so
        // the digest depends on that normalized form. The salt is read as US-ASCII bytes first.
        // Any exception, such as a missing SHA-1 provider, is logged and gives null, which callers
        // such as deriveToken pass on unchanged.
        BigNumber result;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(AuthCryptoUtils.stripLeadingZero(new BigNumber(1, salt.getBytes(StandardCharsets.US_ASCII)).toByteArray()));
            digest.update(AuthCryptoUtils.stripLeadingZero(tokenNumber.toByteArray()));
            result = new BigNumber(1, digest.digest());
        } catch (Exception e) {
            Log2.logException(e);
            result = null;
        }
        return result;
    }

    /**
     * Stores fixed session token number and pc values on the current handler. setCurrentPc reads
     * currentHandler again, and nothing is changed when the placeholder is current.
     */
    public static void applyTestKeys() {
        AuthenticationHandler authenticationHandler = currentHandler.get();
        if (authenticationHandler != nullHandler) {
            authenticationHandler.setSessionTokenNumber(new BigNumber(1, new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0}));
            setCurrentPc(new BigNumber(1, new byte[]{1, 2, 3, 4, 5, 6, 7, 8}));
        }
    }

    // prepends the "#%#%" marker and the payload length
    public static byte[] wrapMessage(byte[] original) {
        // The output is 8 bytes longer than the input: 4 marker bytes, then the payload length as
        // 4 bytes from intToBytes, then the payload. For example, a 10-byte payload gives an
        // 18-byte buffer with the payload starting at offset 8.
        int arrayLen = original.length;
        byte[] buf = new byte[(arrayLen + 8)];
        System.arraycopy(new byte[]{35, 37, 35, 37}, 0, buf, 0, 4);
        System.arraycopy(ChallengeAnswerMessage.intToBytes(arrayLen), 0, buf, 4, 4);
        System.arraycopy(original, 0, buf, 8, arrayLen);
        return buf;
    }

    /**
     * Returns false when the current handler holds no session token, including when the
     * placeholder is current.
     */
    public static boolean isSoftToken() {
        XYZSessionToken token = currentHandler.get().getSessionToken();
        return token != null && token.getType() == XYZSessionTokenType.SOFT_TOKEN;
    }

    public static boolean isTstToken() {
        XYZSessionToken token = currentHandler.get().getSessionToken();
        return token != null && token.getType().isTstToken();
    }

    /**
     * Through the placeholder, the getter returns null and the setter logs and returns null.
     */
    public static XYZSessionToken currentSessionToken() {
        return currentHandler.get().getSessionToken();
    }

    public static XYZSessionToken setCurrentSessionToken(XYZSessionToken sessionToken) {
        return currentHandler.get().setSessionToken(sessionToken);
    }

    public static void setOverrideActive(boolean overrideActive) {
        AuthenticationHandler.overrideActive = overrideActive;
    }

    public static boolean isOverrideActive() {
        return overrideActive;
    }

    /**
     * When the placeholder is current, its controller returns null here without logging.
     */
    public static MobileAuthParams getMobileAuthParams() {
        return AuthenticationHandler.currentHandler.get() != null ? AuthenticationHandler.currentHandler.get().controller.getMobileAuthParams() : null;
    }

    public static BigNumber currentPc() {
        return currentHandler.get().getPc();
    }

    public static BigNumber setCurrentPc(BigNumber pc) {
        return currentHandler.get().setPc(pc);
    }

    /**
     * Requires a token that has a token number and is of type SOFT_TOKEN; otherwise it throws
     * IllegalStateException. The type argument appears only in the exception messages. The result
     * comes from hashToken and so may be null.
     */
    public static BigNumber deriveToken(XYZSessionToken sessionToken, String salt, XYZSessionTokenType type) {
        BigNumber tokenNumber;
        if (sessionToken != null) {
            tokenNumber = sessionToken.getTokenNumber();
        } else {
            tokenNumber = null;
        }
        if (tokenNumber == null) {
            throw new IllegalStateException("Attempt to produce " + type + " while tokenBigInt  is empty!");
        }
        if (sessionToken.getType() != XYZSessionTokenType.SOFT_TOKEN) {
            throw new IllegalStateException("Attempt to generated token on wrong basis:" + sessionToken.getType() + " " + type);
        }
        return hashToken(tokenNumber, salt);
    }

    /**
     * The type is checked before the current handler, so an unsupported type fails even when no
     * real handler is installed.
     */
    public static BigNumber generateToken(String salt, XYZSessionTokenType type) {
        if (type == null || !type.isPermanentOrTstToken()) {
            throw new IllegalStateException("Unsupported token type!" + type);
        }
        AuthenticationHandler authenticationHandler = currentHandler.get();
        if (authenticationHandler == nullHandler) {
            throw new IllegalStateException("AuthenticationHandler is missing!");
        }
        return deriveToken(authenticationHandler.getSessionToken(), salt, type);
    }

    /**
     * arrayLen is the full frame length including the 8-byte header. For example, arrayLen 18
     * returns bytes 8 to 17 as a 10-byte array; an arrayLen below 8 throws
     * NegativeArraySizeException.
     */
    public static byte[] stripHeader(byte[] originalBuf, int arrayLen) {
        byte[] realBuf = new byte[(arrayLen - 8)];
        System.arraycopy(originalBuf, 8, realBuf, 0, realBuf.length);
        return realBuf;
    }

    /**
     * Uninstalls the current handler atomically and then clears its keys. Afterwards every static
     * helper acts on the placeholder.
     */
    public static void resetAuthKeys() {
        AuthenticationHandler previous = currentHandler.getAndSet(nullHandler);
        if (previous != nullHandler) {
            previous.clearKeys();
            Log2.log("Auth keys reset done", true);
        }
    }

    /**
     * Keeps the current session token when its type equals tokenData's type. Otherwise it builds a
     * new token from tokenData and the protocol's pc and installs it. Without a started protocol,
     * including when the placeholder is current, it only logs an error.
     */
    public static void updateKonResumeIfNeeded(TokenData tokenData) throws SessionCoding.CodingException {
        AuthenticationHandler authenticationHandler = currentHandler.get();
        if (authenticationHandler != null && authenticationHandler.protocol != null) {
            XYZSessionToken existing = authenticationHandler.getSessionToken();
            if (existing != null && existing.getType() == tokenData.getType()) {
                authenticationHandler.logger.log(String.format("updateKonResumeIfNeeded: keep existing K:%s", existing.getType().name()), true);
            } else {
                XYZSessionToken replacement = AuthenticationProtocol.createSessionToken(tokenData, authenticationHandler.protocol.getPc());
                authenticationHandler.setSessionToken(replacement);
                authenticationHandler.logger.log(String.format("updateKonResumeIfNeeded: replaced K %s by %s",
                        existing != null ? existing.getType().name() : "null", replacement.getType().name()), true);
            }
            return;
        }
        Log2.logError("updateKonResumeIfNeeded: "
                + (authenticationHandler == null ? "AuthenticationHandler is missing!" : "AuthenticationProtocol is missing!"));
    }

    public static AuthenticationProtocol.AuthCallback getProtocolListener(AuthenticationHandler authenticationHandler) {
        return authenticationHandler.protocolCallback;
    }

    public static AuthenticationProtocol getProtocol(AuthenticationHandler authenticationHandler) {
        return authenticationHandler.protocol;
    }

    public static AuthenticationController getController(AuthenticationHandler authenticationHandler) {
        return authenticationHandler.controller;
    }

    public static Logger getLogger(AuthenticationHandler authenticationHandler) {
        return authenticationHandler.logger;
    }

    public static AuthResponseHandler getResponseHandlerOf(AuthenticationHandler authenticationHandler) {
        return authenticationHandler.getResponseHandler();
    }

    /**
     * The token number passes through maskToken before it reaches the log.
     */
    public void logProtocolState(String message) {
        if (this.protocol != null) {
            XYZSessionToken token = this.protocol.getSessionToken();
            String text = token != null ? token.getType() + " " + XYZSessionToken.maskToken(token.getTokenNumber()) : "null";
            this.logger.log(message + ": " + text, true);
        }
    }

    /**
     * Any authMode other than 0 or 1 drops the frame without logging.
     */
    public void processIncoming(byte[] bytesReceived, int arrayLen) throws UnsupportedEncodingException {
        if (this.authMode == 0) {
            processAuthMessage(bytesReceived, arrayLen);
        } else if (this.authMode == 1) {
            processXYZMessage(bytesReceived, arrayLen);
        }
    }

    @Override
    public boolean shouldFallBackToPst(int xyzVersion, ConnectParams connectInfo, BigNumber tokenBigInt) {
        TokenData tokenData = findTokenData(new IndexMapper<LoadedTokenDataList, TokenData>() {
            @Override
            public TokenData map(LoadedTokenDataList tokenDataList) {
                return tokenDataList.getTstTokenData();
            }
        });
        if (tokenData == null || tokenData.getByteData().getEncryption() == TokenByteData.ENCRYPTION.PC_READY) {
            return false;
        }
        startTstAuthentication(xyzVersion, connectInfo, tokenBigInt);
        return true;
    }

    @Override
    public Logger getLogger() {
        return this.logger;
    }

    /**
     * Reads parameters in a fixed order: authMode, then for modes other than 0 the tokens used by
     * parseConnectParams, an optional reconnect delay, an auth bitmask (version 18 and up), pc
     * (version 8 and up), a skipped group list, Tst group ids, then demo and paper users. An empty
     * parameter string leaves authMode at 0.
     */
    public void processProtocolParams(String xyzVersionString, String protocolParams, Map _headers) {
        // The SILENT error code goes to the response handler through failAuthentication; the
        // method does not return here.
        if (!this.controller.isReconnectAllowed()) {
            this.logger.err("Interrupting authentication since reconnect is not allowed!");
            failAuthentication(AuthenticationProtocol.AuthenticationErrorCode.SILENT);
        }
        DelimitedTokenizer topLevelSplitter = new DelimitedTokenizer(protocolParams, ";");
        this.authMode = 0;
        if (topLevelSplitter.hasMoreTokens()) {
            this.authMode = Integer.parseInt(topLevelSplitter.nextToken());
        }
        if (AuthenticationMessage.isLogEnabled()) {
            this.logger.log("Received NS_AUTH_START: " + this.authMode, true);
        }

        if (this.authMode == 0) {
            sendAuthRequest();
        } else {
            int xyzVersion = Integer.parseInt(xyzVersionString);
            ConnectParams addons = parseConnectParams(xyzVersion, topLevelSplitter, _headers);
            MobileAuthParams authParams = controller.getMobileAuthParams();
            if (authParams != null) {
                authParams.update(addons);
            }
            if (topLevelSplitter.hasMoreTokens()) {
                String _delaySecs = topLevelSplitter.nextToken();
                long reconnectDelay = Long.parseLong(_delaySecs);
                // The delay is taken in milliseconds and turned into days with one added. For
                // example, 129600000 (36 hours) gives 1 + 1 = 2, and exactly one day also gives 2.
                final long MILLIS_DAY = 24 * 60 * 60 * 1000;
                long dayd = reconnectDelay / MILLIS_DAY + 1;
                // Only reported when the connect params carry a reconnect limit. A non-positive
                // delay reports -1, and a delay of more than 14 days is not reported at all.
                if (addons.hasReconnectLimit()) {
                    if (reconnectDelay <= 0) {
                        this.controller.onReconnectDelayDays(-1);
                    } else if (dayd <= 14) {
                        this.controller.onReconnectDelayDays(dayd);
                    }
                }
            }
            boolean longPwdSupported = false;
            long authProperties = 0;
            String _authProperties;
            // From version 18 the bitmask token is read without a hasMoreTokens check. A value
            // that does not parse is logged and leaves authProperties at 0, which restricts long
            // passwords.
            if (xyzVersion >= 18) {
                _authProperties = topLevelSplitter.nextToken();
                try {
                    authProperties = Long.parseLong(_authProperties);
                } catch (NumberFormatException nfe) {
                    this.logger.err("Failed to parse auth bitmask : " + _authProperties);
                }
            }

            // Only bit 0 matters here; for example, a bitmask of 3 allows long passwords and 2
            // does not.
            if ((authProperties & 1) > 0) {
                longPwdSupported = true;
            }
            // The result is written to a static flag in AuthHandler, so it affects every handler,
            // not only this one.
            AuthHandler.longPwdAllowed = longPwdSupported;

            this.logger.log(String.format("Long pwd is %s", new Object[]{longPwdSupported ? "allowed" : "restricted"}), true);

            BigNumber pcBigInt = null;
            // A pc that cannot be decoded is logged and leaves pcBigInt null, which is later
            // passed on as the pc.
            if (xyzVersion >= 8 && topLevelSplitter.hasMoreTokens()) {
                String pcStrVal = topLevelSplitter.nextToken();
                try {
                    pcBigInt = new BigNumber(pcStrVal);
                } catch (Exception e) {
                    this.logger.err("Failed to decode pc:" + pcStrVal);
                }
            }
            // eat group list
            topLevelSplitter.skipToken();

            List<String> tstAuthGroupIds = new LinkedList<String>();

            // For example, "a,b" gives the ids [a, b], and an empty or missing token gives an
            // empty list. The list is set on addons in every case where the version supports Tst
            // groups.
            if (supportsTstGroups(xyzVersion)) {
                if (topLevelSplitter.hasMoreTokens()) {
                    String groupIdsStr = topLevelSplitter.nextToken();
                    if (StringUtils.isNotEmpty(groupIdsStr)) {
                        DelimitedTokenizer groupsSplitter = new DelimitedTokenizer(groupIdsStr, ",");

                        while (groupsSplitter.hasMoreTokens()) {
                            tstAuthGroupIds.add(groupsSplitter.nextToken());
                        }
                    }
                }
                addons.setTstGroupIds(tstAuthGroupIds);
            }

            // version 19 adds the demo user, version 22 the paper user
            if (xyzVersion >= 19) {
                if (topLevelSplitter.hasMoreTokens()) {
                    addons.setDemoUser(topLevelSplitter.nextToken());
                }
            }

            if (xyzVersion >= 22) {
                if (topLevelSplitter.hasMoreTokens()) {
                    addons.setPaperUser(topLevelSplitter.nextToken());
                }
            }

            final String demoUser = addons.getDemoUser();
            final String paperUser = addons.getPaperUser();
            // A non-empty demo or paper name is stored on the current user's credentials as the
            // alias or paper user name.
            if (StringUtils.isNotEmpty(demoUser)) {
                ICredentials user = getUser();
                user.setAliasUserName(demoUser);
                if (isOverrideActive()) {
                    String sss = "modDemoUser: ";
                    sss += "In AuthenticationHandler.processProtocolParams(): ";
                    sss += "CCP sent demoUser %s for originalUser %s";
                    this.logger.log(String.format(sss, demoUser, user.getLogin()), true);
                }
            }
            if (StringUtils.isNotEmpty(paperUser)) {
                ICredentials user = getUser();
                user.setPaperUserName(paperUser);
                if (isOverrideActive()) {
                    this.logger.log(String.format("mapProdToPaper: In AuthenticationHandler.processProtocolParams(): CCP sent paperUser %s for prodUser %s", paperUser, user.getLogin()), true);
                }
            }
            // Passes false and the inverse of isReconnectDisabled as the last two flags.
            processProtocolConfig(xyzVersion, addons, pcBigInt, authParams, false, !this.controller.isReconnectDisabled());
        }
    }

    /**
     * Clears keys and resets the session before looking for fallback token data through
     * downgradeTo. When data is found the protocol restarts with it; otherwise logMsg is logged
     * and an internal error is shown.
     */
    public final void failLocalAuthentication(int xyzVersion, ConnectParams connectInfo, BigNumber tokenBigInt, IndexMapper<LoadedTokenDataList, TokenData> downgradeTo, String logMsg) {
        clearKeys();
        resetSession(true);
        TokenData tokenData = findTokenData(downgradeTo);
        if (tokenData != null) {
            startXYZAuthentication(xyzVersion, tokenBigInt, connectInfo, tokenData);
        } else {
            this.logger.log(logMsg, true);
            sendError(new LogMessage(100, "", "auth:internal error", false));
        }
    }

    public void selectSecondFactor() {
        // Built from the finished protocol's second-factor choices and handed to the controller.
        // Nothing more happens until selectToken or computeKey is called on it.
        final TokenSelectAuthProcessor tokenSelectProcessor = new TokenSelectAuthProcessor(this.protocol.getSecondFactorChoices(), this.protocol.getSecondFactorInfo()) {
            @Override
            public BigNumber computeKey() {
                // Sets state 90 before delegating the key computation to processTokenCheck with
                // this handler's protocol, callback and logger.
                AuthenticationHandler.getResponseHandlerOf(AuthenticationHandler.this).setState(90);
                return processTokenCheck(AuthenticationHandler.getProtocol(AuthenticationHandler.this), AuthenticationHandler.getProtocolListener(AuthenticationHandler.this), AuthenticationHandler.getLogger(AuthenticationHandler.this));
            }

            @Override
            public void onError(String xyzErrorCode) {
                AuthenticationHandler.getLogger(AuthenticationHandler.this).err(String.format("AuthenticationHandler.onResponse unexpected '%s':", new Object[]{xyzErrorCode}));
            }

            @Override
            public void selectToken(TokenChoice tokenChoice) {
                AuthenticationHandler.getLogger(AuthenticationHandler.this).log("AuthenticationHandler.selectSecondFactor onSelected:" + tokenChoice, true);
                // The chosen type, id and name are written to the current protocol before it is
                // restarted, so the new pass uses that factor.
                AuthenticationHandler.getProtocol(AuthenticationHandler.this).setSecondFactorType(tokenChoice.getType());
                AuthenticationHandler.getProtocol(AuthenticationHandler.this).setSecondFactorId(tokenChoice.getId());
                AuthenticationHandler.getProtocol(AuthenticationHandler.this).setSecondFactorName(tokenChoice.getName());
                MobileAuthParams params = AuthenticationHandler.getMobileAuthParams();
                if (params != null) {
                    params.setAuthInfo(new TwoFactorParams.AuthInfo(tokenChoice, AuthenticationHandler.getProtocol(AuthenticationHandler.this).getSecondFactorChoices()));
                }
                // Clears the completed and successful flags, so isCompleted and isSuccessful,
                // which onMessage reads, start from false for the new pass.
                AuthenticationHandler.resetProtocolOf(AuthenticationHandler.this);
                try {
                    AuthenticationHandler.getProtocol(AuthenticationHandler.this).startTokenAuthentication(AuthenticationHandler.getProtocolListener(AuthenticationHandler.this));
                } catch (Exception e) {
                    AuthenticationHandler.this.reportError(String.format("AuthenticationHandler.selectSecondFactor->startTokenAuthentication with %s failed.", new Object[]{tokenChoice}));
                }
            }
        };
        this.controller.showSecondFactorSelection(tokenSelectProcessor);
    }

    @Override
    public void handleInternalError(String msg, Exception e) {
        // The exception text is appended after " - " only when one is given.
        StringBuilder append = new StringBuilder().append(msg).append(e == null ? "" : " - " + e);
        sendError(new LogMessage(append.toString(), "auth:internal error"));
    }

    /**
     * Builds a new protocol on every call and copies into it the handler's session token plus
     * mode, options, group ids, mask id and pc from connectInfo. When the protocol needs
     * second-factor selection, the DEFAULT choice is used until the user picks one. A
     * CodingException shows an internal error; any other exception is reported.
     */
    public void startXYZAuthentication(int xyzVersion, BigNumber pcBigInt, ConnectParams connectInfo, TokenData tokenData) {
        try {
            this.protocol = new AuthenticationProtocol(getUser(), getClientId(), this.logger);
            this.protocol.setVersion(xyzVersion);
            this.protocol.setSessionToken(getSessionToken());
            this.protocol.setMode(connectInfo.getMode());
            this.protocol.setOptions(connectInfo.getOptions());
            List tstGroupIds = connectInfo.getTstGroupIds();
            this.protocol.setTstGroupIds(tstGroupIds);
            TokenChoice tokenChoice;

            if (this.protocol.needsSecondFactorSelection()) {
                tokenChoice = TokenChoice.DEFAULT;
            } else {
                tokenChoice = connectInfo.getTokenChoice();
            }

            this.protocol.setSecondFactorType(tokenChoice.getType());
            this.protocol.setSecondFactorId(tokenChoice.getId());
            this.protocol.setSecondFactorName(tokenChoice.getName());

            int xyzMaskId = connectInfo.getXyzMaskId();
            this.protocol.setXyzMaskId(xyzMaskId);
            this.protocol.setPc(pcBigInt);

            // Explicit tokenData takes precedence. Otherwise token data is looked up only when the
            // mask id is non-zero and no session token is held.
            if (tokenData != null) {
                this.protocol.setTokenData(tokenData);
            } else if (xyzMaskId != 0 && getSessionToken() == null) {
                TokenData reconnectToken = this.protocol.getReconnectTokenData();
                XYZSessionTokenType xyzType = XYZSessionTokenType.byXyzMaskId(xyzMaskId);
                // The lookup is skipped when the protocol's reconnect token data already has the
                // mask id's type. Otherwise the user's list is searched first and then the
                // controller's list.
                if (reconnectToken == null || reconnectToken.getType().xyzMaskId() != xyzType.xyzMaskId()) {
                    LoadedTokenDataList _tokenDataList = getUser().getLoadedTokenDataList();
                    TokenData tdst = null;
                    if (!StringUtils.isEmpty(_tokenDataList)) {
                        tdst = _tokenDataList.findByType(xyzType);
                    }
                    if (tdst == null) {
                        LoadedTokenDataList _staticTokenDataList = this.controller.getTokenList();
                        if (!StringUtils.isEmpty(_staticTokenDataList)) {
                            tdst = _staticTokenDataList.findByType(xyzType);
                        }
                    }
                    // A missing or Tst-type token aborts the start after clearing keys and
                    // session. The protocol field then holds the new, unstarted instance.
                    if (tdst == null || tdst.getType().isTstToken()) {
                        clearKeys();
                        resetSession(true);
                        throw new SessionCoding.CodingException(String.format("AuthenticationHandler.startXYZAuthentication for incoming \"%s\" FAILED \"%s\"", new Object[]{connectInfo, tdst}));
                    }
                    this.protocol.setTokenData(tdst);
                    this.logger.log(String.format("AuthenticationHandler.startXYZAuthentication for incoming \"%s\" applied \"%s\"", new Object[]{connectInfo, tdst}), true);
                }

            }
            // pc is stored on the handler before protocol.start, and onProtocolParams runs only
            // after start has returned without throwing.
            setPc(pcBigInt);
            this.protocol.start(this.protocolCallback);
            this.controller.onProtocolParams(connectInfo);
        } catch (SessionCoding.CodingException ce) {
            this.logger.err(ce.getMessage());
            sendError(new LogMessage(100, "", "auth:internal error", false));
        } catch (Exception e) {
            reportError("Failed to send AUTH_QUERY - " + e);
        }
    }

    public final void resetProtocol() {
        if (this.protocol != null) {
            this.protocol.setSuccessful(false);
            this.protocol.setCompleted(false);
        }
    }

    @Override
    public void startProtocolAuthentication(int xyzVersion, BigNumber tokenBigInt, ConnectParams connectInfo) {
        startXYZAuthentication(xyzVersion, tokenBigInt, connectInfo, null);
    }

    @Override
    public void startTstAuthentication(final int xyzVersion, final ConnectParams connectInfo, final BigNumber tokenBigInt) {
        this.controller.requestProtocolConfig(new ProtocolConfigRequest() {
            @Override
            public ICredentials getUser() {
                return AuthenticationHandler.getController(AuthenticationHandler.this).getUser();
            }

            @Override
            public boolean onTokenListLoaded(LoadedTokenDataList loadedTokenDataList) {
                MobileAuthParams mobileAuthParams = AuthenticationHandler.getController(AuthenticationHandler.this).getMobileAuthParams();
                boolean started = true;
                if (mobileAuthParams != null) {
                    String previousParams = mobileAuthParams.toString();
                    // The old params text is captured before refresh so the log can show both the
                    // old and the refreshed values.
                    mobileAuthParams.refresh();
                    AuthenticationHandler.getLogger(AuthenticationHandler.this).log(String.format("BaseAuthenticationHandler.processProtocolConfig: Client logged with %s but Backend requested to login with '%s', including ST to publish, new '%s'", new Object[]{previousParams, connectInfo, mobileAuthParams}), true);
                }
                TokenData tokenData = StringUtils.isEmpty(loadedTokenDataList) ? null : loadedTokenDataList.getTstTokenData();
                AuthenticationHandler.this.clearKeys();
                AuthenticationHandler.this.resetSession(true);
                if (tokenData == null) {
                    AuthenticationHandler.getLogger(AuthenticationHandler.this).log("TST authentication failed locally. No downgrade to PST is possible.", true);
                    AuthenticationHandler.this.sendError(new LogMessage(100, "", "No downgrade to PST is possible", false));
                    started = false;
                } else {
                    AuthenticationHandler.this.startXYZAuthentication(xyzVersion, tokenBigInt, connectInfo, tokenData);
                }
                return started;
            }
        });
    }

    /**
     * Does nothing before any protocol has been created.
     */
    public void abortProtocol() {
        if (this.protocol != null) {
            this.protocol.abort();
        }
    }

    @Override
    public void startStAuthentication(int xyzVersion, ConnectParams connectInfo, BigNumber tokenBigInt) {
        failLocalAuthentication(xyzVersion, connectInfo, tokenBigInt, new IndexMapper<LoadedTokenDataList, TokenData>() {
            @Override
            public TokenData map(LoadedTokenDataList tokenDataList) {
                return tokenDataList.getStTokenData();
            }
        }, "ST authentication failed locally. No ST auth is possible.");
    }

    @Override
    public void startPstAuthentication(int xyzVersion, ConnectParams connectInfo, BigNumber tokenBigInt) {
        failLocalAuthentication(xyzVersion, connectInfo, tokenBigInt, new IndexMapper<LoadedTokenDataList, TokenData>() {
            @Override
            public TokenData map(LoadedTokenDataList tokenDataList) {
                return tokenDataList.getPstTokenData();
            }
        }, "PST authentication failed locally. No downgrade to PST is possible.");
    }

    @Override
    public void failAuthentication(AuthenticationProtocol.AuthenticationErrorCode errCode) {
        getResponseHandler().onErrorCode(errCode);
    }

    @Override
    public void sendError(LogMessage message) {
        getResponseHandler().showError(message);
    }

    /**
     * The bytes are sent before logging, and the log line reads protocol.getVersion. Any exception
     * from serializing, sending or logging is reported rather than thrown.
     */
    public final void sendXYZMessage(AuthenticationMessage authMessage) {
        try {
            sendBytes(authMessage.toBytes());
            if (AuthenticationMessage.isLogEnabled()) {
                this.logger.log("sendXYZMessage: " + authMessage.getName() + " protocol version: " + this.protocol.getVersion() + ", #" + authMessage.getSequenceNumber(), true);
            }
        } catch (Exception e) {
            reportError("Failed to send XYZ message - " + e);
        }
    }

    /**
     * The state is set from the parsed message before process runs, and process receives the
     * protocol together with protocolCallback, through which any outgoing reply and completion
     * pass.
     */
    public final void processXYZMessage(byte[] bytesReceived, int arrayLen) throws UnsupportedEncodingException {
        byte[] msgBuffer = stripHeader(bytesReceived, arrayLen);
        AuthenticationMessage authMsg = this.messageParser.parseMessage(msgBuffer);
        if (AuthenticationMessage.isLogEnabled()) {
            this.logger.log("processXYZMessage-received: " + authMsg.getName() + " protocol version: " + this.protocol.getVersion() + ", #" + authMsg.getSequenceNumber(), true);
        }
        getResponseHandler().setState(authMsg.getState());
        authMsg.process(this.protocol, this.protocolCallback);
        this.logger.log("processXYZMessage-processed: #" + authMsg.getSequenceNumber(), AuthenticationMessage.isLogEnabled());
    }

    /**
     * The class id is the 4 bytes right after the 8-byte header. 1691 is handled as a challenge
     * and 1693 as a result, and any other value is reported. Both parsers receive the full buffer
     * with offset 8.
     */
    public final void processAuthMessage(byte[] bytesReceived, int arrayLen) {
        byte[] classID = new byte[4];
        for (int i = 0; i < 4; i++) {
            classID[i] = bytesReceived[i + 8];
        }
        int classIDval = ChallengeAnswerMessage.bytesToInt(classID);
        if (classIDval == 1691) {
            if (AuthenticationMessage.isLogEnabled()) {
                this.logger.log("Received AUTH_CHALLENGE_PACKET", true);
            }
            ChallengeData challenge = new ChallengeData();
            // A challenge that fails to parse is reported and no answer is sent.
            if (challenge.parse(arrayLen, bytesReceived, 8)) {
                sendChallengeAnswer(challenge);
            } else {
                reportError("Parsit() failed");
            }
        } else if (classIDval == 1693) {
            if (AuthenticationMessage.isLogEnabled()) {
                this.logger.log("Received AUTH_RES", true);
            }
            ChallengeMessage authRes = new ChallengeMessage();
            authRes.parse(arrayLen, bytesReceived, 8);
            if (authRes.isSuccess()) {
                this.controller.onAuthSuccess();
            } else {
                getResponseHandler().onAuthFailed();
            }
        } else {
            reportError("Received unknown class id " + classIDval);
        }
    }

    /**
     * These getters ask the controller on every call, so a controller may return different objects
     * over time.
     */
    public final AuthResponseHandler getResponseHandler() {
        return this.controller.getResponseHandlerValue();
    }

    public final String getClientId() {
        return this.controller.getClientIdValue();
    }

    public final ICredentials getUser() {
        return this.controller.getUser();
    }

    /**
     * Uses the user's list first and falls back to the controller's list when the user's list is
     * empty or the matcher finds nothing there. For example, when the user has no St data, the
     * controller's list is searched; when that is empty too, the result is null.
     */
    public final TokenData findTokenData(IndexMapper<LoadedTokenDataList, TokenData> matcher) {
        LoadedTokenDataList tokenDataList = getUser().getLoadedTokenDataList();
        TokenData ret = StringUtils.isEmpty(tokenDataList) ? null : matcher.map(tokenDataList);
        if (StringUtils.isEmpty(tokenDataList) || ret == null) {
            tokenDataList = this.controller.getTokenList();
        }
        return StringUtils.isEmpty(tokenDataList) ? null : matcher.map(tokenDataList);
    }

    /**
     * The user's login is wrapped in a ClientHandler and sent under class id 1690.
     */
    public final void sendAuthRequest() {
        try {
            ClientHandler clientHandler = new ClientHandler(getUser().getLogin());
            sendBytes(new ChallengeAnswerMessage(1690, clientHandler.toBytes()).toBytes());
            if (AuthenticationMessage.isLogEnabled()) {
                this.logger.log("authenticationRequest sent ", true);
            }
        } catch (Exception e) {
            reportError("Failed to send AuthenticationRequest - " + e);
        }
    }

    /**
     * The password bytes, in the platform's default charset, are encrypted. The first 16 bytes of
     * that result are XORed with the challenge, encrypted again, and sent with the challenge id
     * under class id 1692. A challenge or ciphertext shorter than 16 bytes throws inside the loop,
     * and the exception is reported like any other failure.
     */
    public final void sendChallengeAnswer(ChallengeData challengeData) {
        try {
            byte[] challenge = challengeData.getChallenge();
            CipherHelper cipher = CipherHelper.getInstance();
            byte[] crypt2 = cipher.encrypt(getUser().getPassword().getBytes());
            byte[] outBuf = new byte[16];
            for (int i = 0; i < outBuf.length; i++) {
                outBuf[i] = (byte) (challenge[i] ^ crypt2[i]);
            }
            byte[] cryptedResponse = cipher.encrypt(outBuf);
            ChallengeAnswerCipher response = new ChallengeAnswerCipher(cryptedResponse, challengeData.getId());
            sendBytes(new ChallengeAnswerMessage(1692, response.toBytes()).toBytes());
            if (AuthenticationMessage.isLogEnabled()) {
                this.logger.log("challengeAnswer sent", true);
            }
        } catch (Exception e) {
            reportError("Failed to send challenge answer - " + e);
        }
    }

    /**
     * Every outgoing frame in both modes passes through the controller here.
     */
    public final void sendBytes(byte[] bytes) {
        this.controller.sendBytes(bytes);
    }

    /**
     * Callbacks from the handler to its host: sendBytes is the transport, getUser and getTokenList
     * supply credentials and the fallback token list, and getResponseHandlerValue receives status,
     * state and error updates.
     */
    public interface AuthenticationController {

        void onAuthReset();

        MobileAuthParams getMobileAuthParams();

        void onReconnectDelayDays(long days);

        void showSecondFactorSelection(TokenSelectAuthProcessor tokenSelectAuthProcessor);

        void onTokenMessage(AuthProcessor authProcessor, AuthenticationMessageSWTK.Payload payload);

        void onAuthError(String str);

        boolean isReconnectAllowed();

        void onAuthSuccess();

        void onProtocolParams(ConnectParams connectParams);

        ICredentials getUser();

        LoadedTokenDataList getTokenList();

        void requestProtocolConfig(ProtocolConfigRequest logTarget);

        String getClientIdValue();

        AuthResponseHandler getResponseHandlerValue();

        void sendBytes(byte[] bArr);

        boolean isReconnectDisabled();

        void onChallenge(AuthCallbackBase authenticationCallback);

        void onTokenReceived(AuthProcessor authProcessor);

        void onUserUpdate(UserUpdate userUpdate);
    }
}
