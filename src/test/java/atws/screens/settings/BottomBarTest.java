/*
 * Drives the main screen's bottom navigation bar by selecting its items in code and checking which
 * fragment the root screen then holds. The titles must be the five defaults, in order. Item 0 must
 * show the homepage fragment with a web view and start no activity, item 1 the portfolio
 * container, and item 4 the markets web app fragment. The markets web view must load a markets
 * page from the web backend named by a system property.
 */
package atws.screens.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import atws.activity.homepage.HomepageFragment;
import atws.activity.main.RootContainerActivity;
import atws.activity.portfolio.PortfolioContainerFragment;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import markets.webapp.MarketsWebAppFragment;

/**
 * The main screen's bottom navigation bar holds its default entries (homepage, portfolio, trade, watchlists, markets);
 * its homepage opens the homepage page with its web view, its portfolio the portfolio, and its markets the markets web
 * app from the address of its link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.settings.bottombar", qualifiers = "w360dp-h1800dp")
public class BottomBarTest extends StandInTest {

    @Test
    public void bottomBarOpensTheHomepageAndThePortfolio() throws Exception {
        RootContainerActivity root = openMainScreen();
        BottomNavigationView bar = root.findViewById(R.id.bottomNavigation);
        Menu menu = bar.getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        assertEquals(List.of("Homepage", "Portfolio", "Trade", "Watchlists", "Markets"), titles);

        // Items are selected by index, so the title order asserted above is what ties indexes 0, 1
        // and 4 to homepage, portfolio and markets.
        bar.setSelectedItemId(menu.getItem(0).getItemId());
        idle(1500);
        // No intent is expected here, because selecting the homepage switches the root screen's
        // fragment in place.
        assertNull(started(root));
        assertTrue(String.valueOf(root.fragment()), root.fragment() instanceof HomepageFragment);
        assertNotNull("the homepage has no web view", webView(root.getWindow().getDecorView()));

        bar.setSelectedItemId(menu.getItem(1).getItemId());
        idle(1500);
        assertTrue(String.valueOf(root.fragment()), root.fragment() instanceof PortfolioContainerFragment);

        bar.setSelectedItemId(menu.getItem(4).getItemId());
        idle(1500);
        assertTrue(String.valueOf(root.fragment()), root.fragment() instanceof MarketsWebAppFragment);
        WebView markets = webView(root.getWindow().getDecorView());
        assertNotNull("the markets page has no web view", markets);
        String url = null;
        // The markets URL may be loaded after the fragment appears, so this polls up to 50 times,
        // idling 100 between checks, and stops at the first non-null URL.
        for (int i = 0; i < 50 && url == null; i++) {
            idle(100);
            url = shadowOf(markets).getLastLoadedUrl();
        }
        // The prefix is built from the backend.web system property, so an unset property puts the
        // text null into it and the assert fails. The URL itself is the failure message.
        assertTrue(url, url != null && url.startsWith("http://" + System.getProperty("backend.web") + "/page/markets"));
    }

    /**
     * Depth-first search for the first WebView at or under the view. The loop's condition also
     * lets a view that is not a group fall through to null.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
