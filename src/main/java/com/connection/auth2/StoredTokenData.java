package com.connection.auth2;

/**
 * A token as a token accessor stores it: a SessionToken whose user slot keeps the encoding of the
 * token and whose timeout is the time it expires in.
 */
public class StoredTokenData extends SessionToken {

    public StoredTokenData(String encoding, TokenByteData data, XYZSessionTokenType type, long expiresIn, long timestamp, String nonce) {
        super(encoding, data, type, timestamp, expiresIn, nonce, "");
    }

    /** The stored token read back; null stays null. */
    public static StoredTokenData of(SessionToken token) {
        return token == null || token instanceof StoredTokenData ? (StoredTokenData) token
                : new StoredTokenData(token.getUser(), token.getTokenBytes(), token.getType(), token.getTimeout(), token.getTimestamp(), token.getNonce());
    }

    public String getEncoding() {
        return getUser();
    }

    public long getExpiresIn() {
        return getTimeout();
    }
}
