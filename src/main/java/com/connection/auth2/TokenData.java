package com.connection.auth2;

/**
 * A token of a user: its bytes (see TokenByteData for how they are encrypted), its kind, when it
 * was made (timestamp) and when it expires (0: never), its flags, the client token that came with
 * it and the account it stands for, where one does.
 */
public class TokenData {
    private final String userName;
    private final TokenByteData tokenData;
    private final XYZSessionTokenType type;
    private final long expireTime;
    private final long flags;
    private final String clientToken;
    private final String accountName;
    private final long timestamp;

    public TokenData(String userId, TokenByteData tokenData, XYZSessionTokenType type, long expireTime, long flags, String clientToken,
            String accountName) {
        this(userId, tokenData, type, expireTime, flags, clientToken, accountName, 0L);
    }

    /** A token made now, with no expiry, flags or client token. */
    public TokenData(String userId, TokenByteData tokenData, XYZSessionTokenType type) {
        this(userId, tokenData, type, 0L, 0L, null, null, System.currentTimeMillis());
    }

    public TokenData(String userId, TokenByteData tokenData, XYZSessionTokenType type, long expireTime, long flags, String clientToken) {
        this(userId, tokenData, type, expireTime, flags, clientToken, null, 0L);
    }

    protected TokenData(String userId, TokenByteData tokenData, XYZSessionTokenType type, long expireTime, long flags, String clientToken,
            String accountName, long timestamp) {
        this.userName = userId;
        this.tokenData = tokenData == null ? TokenByteData.EMPTY : tokenData;
        this.type = type;
        this.expireTime = expireTime;
        this.flags = flags;
        this.clientToken = clientToken;
        this.accountName = accountName;
        this.timestamp = timestamp;
    }

    /**
     * The same token made anew now: its expiry moves on by its lifetime (expiry - timestamp);
     * without a known lifetime the expiry stays.
     */
    public TokenData prolong() {
        long now = System.currentTimeMillis();
        long lifetime = expireTime > 0 && timestamp > 0 ? expireTime - timestamp : 0L;
        return new TokenData(userName, tokenData, type, lifetime > 0 ? now + lifetime : expireTime, flags, clientToken, accountName, now);
    }

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userName;
    }

    public String getUser() {
        return userName;
    }

    public TokenByteData getTokenBytes() {
        return tokenData;
    }

    public TokenByteData getTokenData() {
        return tokenData;
    }

    public TokenByteData getByteData() {
        return tokenData;
    }

    public TokenByteData getEncryptedData() {
        return tokenData;
    }

    public XYZSessionTokenType getType() {
        return type;
    }

    public XYZSessionTokenType getTokenType() {
        return type;
    }

    public long getExpireTime() {
        return expireTime;
    }

    /** Expired when an expiry is set and passed. */
    public boolean isExpired(long now) {
        return expireTime > 0 && now >= expireTime;
    }

    public long getFlags() {
        return flags;
    }

    public String getClientToken() {
        return clientToken;
    }

    public String getAccountName() {
        return accountName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /** Never the bytes. */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + userName + " " + type + " " + tokenData + " ts=" + timestamp + " exp=" + expireTime + "]";
    }
}
