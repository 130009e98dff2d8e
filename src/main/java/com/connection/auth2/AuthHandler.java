package com.connection.auth2;

import java.util.Map;

import text.BigNumber;
import text.DelimitedTokenizer;
import text.Log2;
import text.LogMessage;
import text.Logger;
import tokens.TokenChoice;

/**
 * What every login's authentication shares: the keys of the session (session token and pc), the
 * reading of the backend's protocol parameters (NS_AUTH_START, see wire.md) and of a farm's auth
 * query, and the choice of the way in that they ask for (password, soft token, permanent token,
 * TST). AuthenticationHandler does the app login, SimpleAuthHandler a farm's; each takes the ways
 * it knows, the others fail.
 */
public abstract class AuthHandler {

    /** Whether the backend lets passwords longer than 8 characters through (auth properties bit 1). */
    public static boolean longPwdAllowed;

    /** Query types of a farm's auth query (the first field). */
    public static final int QUERY_AUTHENTICATE = 1;
    public static final int QUERY_SECURE_CONNECT = 2;
    public static final int QUERY_MIGRATE_TO_ST = 3;
    public static final int QUERY_MIGRATE_ST_TO_PST = 4;
    public static final int QUERY_MIGRATE_ST_TO_TST = 5;

    /** The outcome the backend reports for a login: its error code and whether the password was wrong. */
    public static class AuthResult {
        public final int errorCode;
        public final boolean wrongPassword;

        public AuthResult(int errorCode, boolean wrongPassword) {
            this.errorCode = errorCode;
            this.wrongPassword = wrongPassword;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public boolean isWrongPassword() {
            return wrongPassword;
        }
    }

    private XYZSessionToken sessionToken;
    private BigNumber pc;
    private boolean verified;

    /**
     * The fields of a farm's auth query after its type: "rights;verificationType;timeout" (absent
     * ones 0).
     */
    public static AuthContext parseQueryFields(int type, DelimitedTokenizer tokenizer, Map headers) {
        int rights = nextInt(tokenizer);
        int verificationType = nextInt(tokenizer);
        int timeout = nextInt(tokenizer);
        return new AuthContext(type, rights, verificationType, timeout);
    }

    private static int nextInt(DelimitedTokenizer tokenizer) {
        return tokenizer.hasMoreTokens() ? Integer.parseInt(tokenizer.nextToken().trim()) : 0;
    }

    /**
     * The connect parameters of NS_AUTH_START after its auth mode: "mode;options;tokenMask;reconnectLimit"
     * (reconnectLimit 1 = limited). A header "tokenChoice" ("type;id;name") preselects the second factor.
     */
    public ConnectParams parseConnectParams(int xyzVersion, DelimitedTokenizer tokenizer, Map headers) {
        int mode = nextInt(tokenizer);
        long options = tokenizer.hasMoreTokens() ? Long.parseLong(tokenizer.nextToken().trim()) : 0L;
        int mask = nextInt(tokenizer);
        boolean reconnectLimit = nextInt(tokenizer) != 0;
        ConnectParams params = new ConnectParams(mode, options, mask, reconnectLimit);
        Object choice = headers == null ? null : headers.get("tokenChoice");
        if (choice != null) {
            params.setTokenChoice(TokenChoice.parse(choice.toString(), null));
        }
        return params;
    }

    /** TST group ids come with protocol version 20 on. */
    public boolean supportsTstGroups(int xyzVersion) {
        return xyzVersion >= 20;
    }

    /**
     * Starts the way in that the protocol parameters ask for: the token kind of the mask (TST,
     * permanent, soft) or, for none (or a password-only start), the password exchange.
     */
    public void processProtocolConfig(int xyzVersion, ConnectParams params, BigNumber pc, MobileAuthParams authParams, boolean passwordOnly, boolean reconnectEnabled) {
        verified = true;
        XYZSessionTokenType wanted = passwordOnly ? null : XYZSessionTokenType.byXyzMaskId(params.getXyzMaskId());
        if (wanted == null) {
            startProtocolAuthentication(xyzVersion, pc, params);
        } else if (wanted.isTstToken()) {
            if (!shouldFallBackToPst(xyzVersion, params, pc)) {
                startPstAuthentication(xyzVersion, params, pc);
            }
        } else if (wanted.isPermanentToken()) {
            startPstAuthentication(xyzVersion, params, pc);
        } else if (reconnectEnabled && getSessionToken() != null) {
            startProtocolAuthentication(xyzVersion, pc, params);
        } else {
            startStAuthentication(xyzVersion, params, pc);
        }
    }

    /** A farm's auth query: the way in that its type asks for; ignored while it must be retried. */
    public void processQuery(int type, AuthContext context, BigNumber challenge, MobileAuthParams authParams, boolean retry, boolean logQuery) {
        if (logQuery) {
            getLogger().log("auth query " + context, true);
        }
        if (retry) {
            return;
        }
        verified = true;
        switch (type) {
            case QUERY_AUTHENTICATE:
                authenticate(type, challenge, context);
                break;
            case QUERY_SECURE_CONNECT:
                switchToSecureConnect(type, context, challenge);
                break;
            case QUERY_MIGRATE_TO_ST:
                migrateToSt(type, context, challenge);
                break;
            case QUERY_MIGRATE_ST_TO_PST:
                migrateStToPst(type, context, challenge);
                break;
            case QUERY_MIGRATE_ST_TO_TST:
                migrateStToTst(type, context, challenge);
                break;
            default:
                failAuthentication("Unknown auth query type " + type);
        }
    }

    /** The backend's parameters were read: the exchange is the one the backend set up. */
    public boolean isVerified() {
        return verified;
    }

    public void startProtocolAuthentication(int xyzVersion, BigNumber pc, ConnectParams params) {
        failAuthentication("Password authentication is not supported here");
    }

    public void startTstAuthentication(int xyzVersion, ConnectParams params, BigNumber pc) {
        failAuthentication("TST authentication is not supported here");
    }

    public void startStAuthentication(int xyzVersion, ConnectParams params, BigNumber pc) {
        failAuthentication("ST authentication is not supported here");
    }

    public void startPstAuthentication(int xyzVersion, ConnectParams params, BigNumber pc) {
        failAuthentication("PST authentication is not supported here");
    }

    /** Starts a TST login when a TST token can be had; false when the login must go on with PST. */
    public boolean shouldFallBackToPst(int xyzVersion, ConnectParams params, BigNumber pc) {
        return false;
    }

    public void authenticate(int authType, BigNumber challenge, AuthContext context) {
        failAuthentication("Farm authentication is not supported here");
    }

    public boolean switchToSecureConnect(int authType, AuthContext context, BigNumber challenge) {
        failAuthentication("Secure connect is not supported here");
        return false;
    }

    public void migrateToSt(int authType, AuthContext context, BigNumber challenge) {
        failAuthentication("Migration to ST is not supported here");
    }

    public void migrateStToPst(int authType, AuthContext context, BigNumber challenge) {
        failAuthentication("Migration to PST is not supported here");
    }

    public void migrateStToTst(int authType, AuthContext context, BigNumber challenge) {
        failAuthentication("Migration to TST is not supported here");
    }

    public void failAuthentication(String message) {
        onError(new LogMessage(message, "auth:failed"));
    }

    public void failAuthentication(AuthenticationProtocol.AuthenticationErrorCode code) {
        onAuthFailed(code);
    }

    public void onAuthFailed(AuthenticationProtocol.AuthenticationErrorCode code) {
        getLogger().err("auth failed: " + code);
    }

    public void onError(LogMessage error) {
        getLogger().err(error);
    }

    public void sendError(utils.LogMessage message) {
        onError(message);
    }

    public void onException(String text, Exception e) {
        handleInternalError(text, e);
    }

    public void handleInternalError(String message, Exception e) {
        onError(new LogMessage(message + (e == null ? "" : " - " + e), "auth:internal error"));
    }

    public void reportError(String message) {
        handleInternalError(message, null);
    }

    public Logger getHandlerConfig() {
        return Log2.getLogger();
    }

    public Logger getLogger() {
        return getHandlerConfig();
    }

    public XYZSessionToken getSessionToken() {
        return sessionToken;
    }

    /** Sets the session token; returns the one before. */
    public XYZSessionToken setSessionToken(XYZSessionToken token) {
        XYZSessionToken previous = sessionToken;
        sessionToken = token;
        return previous;
    }

    /** A soft session token of the number. */
    public XYZSessionToken setSessionTokenNumber(BigNumber number) {
        return setSessionToken(number == null ? null : new XYZSessionToken(number));
    }

    public BigNumber getPc() {
        return pc;
    }

    /** Sets the pc; returns the one before. */
    public BigNumber setPc(BigNumber pc) {
        BigNumber previous = this.pc;
        this.pc = pc;
        return previous;
    }

    /** Forgets the keys of the session. */
    public void clearKeys() {
        setSessionToken(null);
        setPc(null);
    }

    /** A new exchange must read the backend's parameters again; full: the keys go too. */
    public void resetSession(boolean full) {
        verified = false;
        if (full) {
            clearKeys();
        }
    }
}
