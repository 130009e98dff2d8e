package com.connection.auth2;

/**
 * A token as the token storage keeps it: besides the token its lifetime (timeout, 0 none), the
 * nonce and the key that signs events. A dummy token stands for "none stored".
 */
public class SessionToken extends TokenData {
    private final long timeout;
    private final String nonce;
    private final String eventSigningKey;
    private final boolean dummy;
    private boolean markedForRemoval;

    public SessionToken(String user, TokenByteData tokenBytes, XYZSessionTokenType type, long timestamp, long timeout, String nonce,
            String eventSigningKey) {
        this(user, tokenBytes, type, timestamp, timeout, nonce, eventSigningKey, false, 0L, null, null);
    }

    public SessionToken(String user, TokenByteData tokenBytes, XYZSessionTokenType type, long timestamp, String nonce) {
        this(user, tokenBytes, type, timestamp, 0L, nonce, "", false, 0L, null, null);
    }

    public SessionToken(String user, TokenByteData tokenBytes, XYZSessionTokenType type, long timestamp) {
        this(user, tokenBytes, type, timestamp, 0L, "", "", false, 0L, null, null);
    }

    private SessionToken(String user, TokenByteData tokenBytes, XYZSessionTokenType type, long timestamp, long timeout, String nonce,
            String eventSigningKey, boolean dummy, long flags, String clientToken, String accountName) {
        // The token expires its timeout after its timestamp (0: no timeout, no expiry).
        super(user, tokenBytes, type, timeout > 0 ? timestamp + timeout : 0L, flags, clientToken, accountName, timestamp);
        this.timeout = timeout;
        this.nonce = nonce == null ? "" : nonce;
        this.eventSigningKey = eventSigningKey;
        this.dummy = dummy;
    }

    public static SessionToken dummy(XYZSessionTokenType type) {
        return new SessionToken(null, TokenByteData.EMPTY, type, 0L, 0L, "", "", true, 0L, null, null);
    }

    /** The token as the storage keeps it: its expiry becomes the timeout after its timestamp. */
    public static SessionToken of(TokenData token) {
        return token instanceof SessionToken ? (SessionToken) token : new SessionToken(token.getUserName(), token.getTokenBytes(),
                token.getTokenType(), token.getTimestamp(), token.getExpireTime() > 0 ? token.getExpireTime() - token.getTimestamp() : 0L, "",
                "", false, token.getFlags(), token.getClientToken(), token.getAccountName());
    }

    /** The same token, kept in the storage but marked to be removed. */
    public static SessionToken markedForRemoval(TokenData token) {
        return withRemovalMark(token, true);
    }

    /** The same token with its removal mark taken off. */
    public static SessionToken restored(TokenData token) {
        return withRemovalMark(token, false);
    }

    private static SessionToken withRemovalMark(TokenData token, boolean marked) {
        SessionToken t = of(token);
        SessionToken copy = new SessionToken(t.getUserName(), t.getTokenBytes(), t.getType(), t.getTimestamp(), t.timeout, t.nonce,
                t.eventSigningKey, t.dummy, t.getFlags(), t.getClientToken(), t.getAccountName());
        copy.markedForRemoval = marked;
        return copy;
    }

    public boolean isMarkedForRemoval() {
        return markedForRemoval;
    }

    public long getTimeout() {
        return timeout;
    }

    public String getNonce() {
        return nonce;
    }

    public String getEventSigningKey() {
        return eventSigningKey;
    }

    public boolean isDummy() {
        return dummy;
    }
}
