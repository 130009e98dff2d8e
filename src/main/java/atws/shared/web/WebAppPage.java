package atws.shared.web;

/**
 * The page a web app has loaded.
 */
public class WebAppPage {

    private final String m_url;

    public WebAppPage(String url) {
        m_url = url;
    }

    public String url() {
        return m_url;
    }
}
