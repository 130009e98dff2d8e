package atws.activity.crypto;

/**
 * A screen that can show the home page and bring one of its sections into view.
 */
public interface IHomePageNavigationActivity {

    /**
     * The home page sections that can be scrolled to.
     */
    enum HomepageSection {
        CryptoWatchlist("crypto_watchlist");

        private final String m_action;

        HomepageSection(String action) {
            m_action = action;
        }

        /** The section's code in the home page web app: it reports it when ready, and is sent it to scroll there. */
        public String action() {
            return m_action;
        }
    }

    void scrollToHomePageSection(HomepageSection section);

    void switchFragmentToHomePage();

    /**
     * Goes back to the fragment shown before the last switch.
     */
    void switchFragmentBack();
}
