package app.auth.token;

/**
 * What the OAuth login of a provider starts from: the region whose provider signs the user in,
 * and, when the app was opened from the provider's redirect (a deep link), the authorization code
 * that the redirect carried.
 */
public class AuthParams {
    private final String m_region;
    private final String m_authorizationCode;

    public AuthParams(String region, String authorizationCode) {
        m_region = region;
        m_authorizationCode = authorizationCode;
    }

    public String region() {
        return m_region;
    }

    public String getAuthorizationCode() {
        return m_authorizationCode;
    }

    /** Whether the login resumes from the provider's redirect with a code to exchange. */
    public boolean isDeeplink() {
        return m_authorizationCode != null && m_authorizationCode.length() > 0;
    }

    @Override
    public String toString() {
        return "AuthParams[region=" + m_region + ", deeplink=" + isDeeplink() + "]";
    }
}
