package melneno;

/**
 * The URL that a web view is to load, whether it carries an SSO token and whether the page is to
 * be loaded again even when the view already shows this URL.
 */
public class WebAppUrlHolder {
    private String m_url;
    private final boolean m_ssoEnabled;
    private boolean m_forceReload;

    public WebAppUrlHolder(String url, boolean ssoEnabled) {
        m_url = url;
        m_ssoEnabled = ssoEnabled;
    }

    public String getUrl() { return m_url; }

    public void setUrl(String url) { m_url = url; }

    public boolean isSsoEnabled() { return m_ssoEnabled; }

    public void setForceReload(boolean forceReload) { m_forceReload = forceReload; }

    /** True when the page must be loaded again whatever the view shows now. */
    public boolean isForceReload() { return m_forceReload; }

    @Override
    public String toString() {
        return "WebAppUrlHolder[url=" + m_url + ", sso=" + m_ssoEnabled + ", forceReload=" + m_forceReload + "]";
    }
}
