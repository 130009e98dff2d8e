package atws.screens.money;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.fenlemex.WatchlistLibraryWebAppActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.quotes.BaseRegularQuotesFragment;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;

/**
 * The watchlist page opens the watchlist library on a tab (as its import question's yes does): the library's web app
 * loads its page with the opening mode and the tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.money.watchlistlibrary", qualifiers = "w360dp-h1800dp")
public class WatchlistLibraryTest extends StandInTest {

    @Test
    public void watchlistLibraryOpensOnTheTab() throws Exception {
        RootContainerActivity root = openMainScreen();
        ((BaseRegularQuotesFragment) root.fragment()).openWatchlistLibrary(WatchlistToCcpStorageMgr.LibraryTab.SYSTEM);
        WatchlistLibraryWebAppActivity library = Money.openStarted(root, WatchlistLibraryWebAppActivity.class);
        assertEquals("watchlist_library.html?mode=FROM_CONFIGURATION&tab=SYSTEM", Money.loadedUrl(library));
    }
}
