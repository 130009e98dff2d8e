package ssoserver;

/**
 * Names of the SSO types that web app parameters carry (WebAppParams.ssoType()).
 */
public final class SsoTypes {
    /** An external page that opens without signing on. */
    public static final String EXTERNAL = "EXTERNAL";

    private SsoTypes() {
    }
}
