package com.connection.auth2;

/**
 * A token loaded for a login: besides the token when it was last used (0: never) and its hash,
 * which the login sends instead of the token.
 */
public class LoadedTokenData extends TokenData {
    private final long lastUsedTime;
    private final String tokenHash;
    private final String dynamicUserName;

    public LoadedTokenData(String userName, TokenByteData data, XYZSessionTokenType type, long timestamp, long lastUsedTime, String tokenHash) {
        this(userName, data, type, timestamp, lastUsedTime, tokenHash, null);
    }

    /** With the dynamic user name the token logs in under (null: the user name). */
    public LoadedTokenData(String userName, TokenByteData data, XYZSessionTokenType type, long timestamp, long lastUsedTime, String tokenHash,
            String dynamicUserName) {
        super(userName, data, type, 0L, 0L, null, null, timestamp);
        this.lastUsedTime = lastUsedTime;
        this.tokenHash = tokenHash;
        this.dynamicUserName = dynamicUserName;
    }

    /** A token loaded from storage: no hash of it is known. */
    public LoadedTokenData(String userName, TokenByteData data, XYZSessionTokenType type, long timestamp, long lastUsedTime) {
        this(userName, data, type, timestamp, lastUsedTime, null);
    }

    /** The same token in the list form of a login. */
    public static LoadedTokenData of(TokenData token) {
        return token == null || token instanceof LoadedTokenData ? (LoadedTokenData) token
                : new LoadedTokenData(token.getUserName(), token.getTokenBytes(), token.getTokenType(), token.getTimestamp(), 0L, null);
    }

    /** The same values under the names the read-only (PST) storage gives them: when it was made, its config flags (4: user check needed) and its hash. */
    public long getCreationTime() {
        return getTimestamp();
    }

    public long getConfig() {
        return lastUsedTime;
    }

    public String getTokenMapping() {
        return tokenHash;
    }

    public long getLastUsedTime() {
        return lastUsedTime;
    }

    public String getTokenHash() {
        return tokenHash;
    }

    /** What a login sends for the token: its hash. */
    public String getToken() {
        return tokenHash;
    }
}
