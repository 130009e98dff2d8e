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

    public SessionToken(String user, TokenByteData tokenBytes, XYZSessionTokenType type, long timestamp, long timeout, String nonce,
            String eventSigningKey) {
        this(user, tokenBytes, type, timestamp, timeout, nonce, eventSigningKey, false);
    }

    public SessionToken(String user, TokenByteData tokenBytes, XYZSessionTokenType type, long timestamp, String nonce) {
        this(user, tokenBytes, type, timestamp, 0L, nonce, "", false);
    }

    public SessionToken(String user, TokenByteData tokenBytes, XYZSessionTokenType type, long timestamp) {
        this(user, tokenBytes, type, timestamp, 0L, "", "", false);
    }

    private SessionToken(String user, TokenByteData tokenBytes, XYZSessionTokenType type, long timestamp, long timeout, String nonce,
            String eventSigningKey, boolean dummy) {
        super(user, tokenBytes, type, 0L, 0L, null, null, timestamp);
        this.timeout = timeout;
        this.nonce = nonce == null ? "" : nonce;
        this.eventSigningKey = eventSigningKey;
        this.dummy = dummy;
    }

    public static SessionToken dummy(XYZSessionTokenType type) {
        return new SessionToken(null, TokenByteData.EMPTY, type, 0L, 0L, "", "", true);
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
