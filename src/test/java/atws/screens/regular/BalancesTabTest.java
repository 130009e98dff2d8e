/*
 * Checks that the portfolio page's balances tab loads its web app. The test opens the portfolio
 * from the nav menu, finds the tab whose text is Balances and selects it. It finds that tab's
 * fragment by the tag "f" plus the tab index and searches the fragment's views for a WebView. It
 * then polls Robolectric's shadow for the last loaded URL. That URL must start with the host from
 * the backend.web system property followed by the balances path.
 */
package atws.screens.regular;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.balances.BalancesWebAppFragment;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;

/** The portfolio page's balances tab shows the Balances web app from the address of its link. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.regular.balances", qualifiers = "w360dp-h1800dp")
public class BalancesTabTest extends StandInTest {

    @Test
    public void theBalancesTabLoadsTheBalancesWebApp() throws Exception {
        RootContainerActivity root = openMainScreen();
        Screens.clickMenu(root, "Portfolio");
        idle(2000);
        TabLayout tabs = root.findViewById(R.id.tabs);
        int balances = -1;
        // Keeps the index of the last tab whose text matches, or -1 when none does.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("Balances".contentEquals(tabs.getTabAt(i).getText())) {
                balances = i;
            }
        }
        assertTrue("no balances tab", balances >= 0);
        tabs.getTabAt(balances).select();
        idle(3000);
        // ViewPager2's FragmentStateAdapter tags its fragments "f" plus the item id, which by
        // default is the position, so a tab at index 2 is found as "f2".
        Fragment page = ((Fragment) root.fragment()).getChildFragmentManager().findFragmentByTag("f" + balances);
        assertTrue(String.valueOf(page), page instanceof BalancesWebAppFragment);
        WebView web = webView(page.getView());
        assertNotNull("the balances page has no web view", web);
        // the page's address comes from the link of its type, which the backend sends on request
        String url = null;
        // Up to 50 rounds of idle(100), stopping as soon as any URL has been loaded; it stays null
        // while the page's address has not arrived.
        for (int i = 0; i < 50 && url == null; i++) {
            idle(100);
            url = shadowOf(web).getLastLoadedUrl();
        }
        assertTrue(url, url != null && url.startsWith("http://" + System.getProperty("backend.web") + "/page/balances"));
    }

    /**
     * Depth-first search that returns the first WebView in child order, the view itself included,
     * or null when there is none; visibility is not checked.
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
