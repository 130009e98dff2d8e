package com.connection.auth2;

/**
 * The short hash of a token that a login sends instead of the token (the first 4 bytes of the
 * SHA-1 of its number, as 8 hex digits), and the name (salt) that tokens derived from the soft
 * token are made with (AuthenticationHandler.generateToken).
 */
public final class TokenHashCalculator {
    public static final String TOKEN_NAME = "token";

    private TokenHashCalculator() {
    }

    public static String calculate(text.BigNumber tokenNumber) {
        if (tokenNumber == null) {
            return null;
        }
        byte[] digest = ByteStringBuilder.create().digest(AuthCryptoUtils.stripLeadingZero(tokenNumber.toByteArray()));
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            hex.append(String.format("%02x", digest[i] & 0xFF));
        }
        return hex.toString();
    }

    /** The short hash of the token when it is of the kind, else null. */
    public static String calculate(XYZSessionToken token, XYZSessionTokenType type) {
        return token != null && token.getType() == type ? calculate(token.getTokenNumber()) : null;
    }

    public static String getTokenName() {
        return TOKEN_NAME;
    }
}
