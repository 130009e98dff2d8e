package atws.impact.promo;

/**
 * The promo web app pages: each type's path is appended to the promo web app's base URL.
 */
public enum ImpactPromoWebAppType {
    /** Asks the user to request options trading permission. */
    OPTIONS_REQUEST("#/options/request"),
    /** Tells the user that the options permission request is pending. */
    OPTIONS_PENDING("#/options/pending");

    private final String m_urlPath;

    ImpactPromoWebAppType(String urlPath) {
        m_urlPath = urlPath;
    }

    public String getUrlPath() {
        return m_urlPath;
    }
}
