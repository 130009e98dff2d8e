package app.auth.token;

/**
 * The name under which the login flow hands on {@link AuthParams}: a new login of a region, or
 * the code of the provider's redirect.
 */
public class AuthCode extends AuthParams {

    /** A new login through the provider of the region. */
    public AuthCode(String region) {
        super(region, null);
    }

    /** The provider's redirect for the region, with its authorization code. */
    public AuthCode(String region, String authorizationCode) {
        super(region, authorizationCode);
    }
}
