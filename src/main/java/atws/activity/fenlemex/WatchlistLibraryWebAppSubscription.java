package atws.activity.fenlemex;

import atws.activity.melneno.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;

/**
 * Web-driven subscription of the watchlist library page, opened on one of its tabs. The page is
 * told the tab and where it was opened from.
 */
public class WatchlistLibraryWebAppSubscription extends WebDrivenSubscription {

    /** Where the library was opened from. */
    public enum ScreenOpenMode {
        FROM_CONFIGURATION,
        FROM_MANAGE_TABS
    }

    private final ScreenOpenMode m_openMode;
    private final String m_libraryTab;

    public WatchlistLibraryWebAppSubscription(BaseSubscription.SubscriptionKey key, ScreenOpenMode openMode, String libraryTab) {
        super(key);
        m_openMode = openMode;
        m_libraryTab = libraryTab;
    }

    public ScreenOpenMode openMode() {
        return m_openMode;
    }

    @Override
    public String getHtmlPage() {
        StringBuilder page = new StringBuilder("watchlist_library.html?mode=").append(m_openMode != null ? m_openMode.name() : ScreenOpenMode.FROM_CONFIGURATION.name());
        if (m_libraryTab != null) {
            page.append("&tab=").append(m_libraryTab);
        }
        return page.toString();
    }
}
