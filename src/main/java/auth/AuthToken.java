package auth;

/**
 * An access token of the user's session, as text; the region of the session is read from it
 * (atws.shared.auth.token.AuthProvider.fromToken).
 */
public class AuthToken {
    private final String token;

    public AuthToken(String token) {
        this.token = token;
    }

    /** The token itself; "" for none. */
    @Override
    public String toString() {
        return token == null ? "" : token;
    }
}
