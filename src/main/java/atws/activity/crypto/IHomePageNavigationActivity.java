package atws.activity.crypto;

/**
 * A screen that can show the home page and bring one of its sections into view.
 */
public interface IHomePageNavigationActivity {

    /**
     * The home page sections that can be scrolled to.
     */
    enum HomepageSection {
        CryptoWatchlist
    }

    void scrollToHomePageSection(HomepageSection section);

    void switchFragmentToHomePage();

    /**
     * Goes back to the fragment shown before the last switch.
     */
    void switchFragmentBack();
}
