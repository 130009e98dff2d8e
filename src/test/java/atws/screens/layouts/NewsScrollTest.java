/*
 * Opens the contract details, selects the news tab by its title and waits for a news fragment with
 * a view, searching nested child fragment managers. The test then takes the web page's part:
 * through the JavaScript interface "$app" it sends a ready message with a page height, flings the
 * scroll view down and checks that the last JavaScript evaluated on the WebView is a new
 * bottom_reached message. After a second fling the last evaluated script must stay the same, since
 * the page has not grown.
 */
package atws.screens.layouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

import atws.activity.contractdetails4.section.ContractDetails4NewsFragment;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.screens.regular.Screens;
import atws.shared.ui.FlingInterceptNestedScrollView;

/**
 * The news tab of contract details: its news section shows the web app's page in a scroll view, and a fling down once
 * the page said it is ready (with its height) asks the web app for the next news (bottom_reached).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.layouts.news", qualifiers = "w360dp-h1800dp")
public class NewsScrollTest extends StandInTest {

    @Test
    public void flingDownAsksForMoreNews() throws Exception {
        FragmentActivity details = (FragmentActivity) Screens.openContractDetails(openMainScreen(), "265598", "STK");
        TabLayout tabs = details.findViewById(R.id.tabs);
        TabLayout.Tab newsTab = null;
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // contentEquals compares the tab's CharSequence with the resource string; if several
            // tabs match, the last one is kept.
            if (details.getString(R.string.NEWS_DETAILS).contentEquals(tabs.getTabAt(i).getText())) {
                newsTab = tabs.getTabAt(i);
            }
        }
        assertNotNull("no news tab", newsTab);
        newsTab.select();
        ContractDetails4NewsFragment news = null;
        // Up to 40 rounds of 250 ms, ten seconds, because the fragment and its view come only
        // after the tab is selected.
        for (int i = 0; i < 40 && news == null; i++) {
            idle(250);
            news = find(details.getSupportFragmentManager());
        }
        assertNotNull("the news tab shows no news section", news);
        FlingInterceptNestedScrollView scroll = news.getView().findViewById(R.id.scroll);
        assertNotNull("the news section has no scroll view", scroll);
        WebView page = news.webView();
        // isInside walks up the parents, so the WebView may sit at any depth within the scroll
        // view.
        assertTrue("the news page is not in the scroll view", isInside(page, scroll));
        // the page tells it is ready, 3000 pixels high
        Object bridge = shadowOf(page).getJavascriptInterface("$app");
        Method send = bridge.getClass().getMethod("sendJSON", String.class);
        // The height comes as a string with a px suffix, inside the data object of the message.
        send.invoke(bridge, "{\"action\":\"ready\",\"data\":{\"height\":\"3000px\"}}");
        idle(500);
        // Kept so the next check proves that the fling, not the ready message, evaluated the new
        // script.
        String before = shadowOf(page).getLastEvaluatedJavascript();
        scroll.fling(2000);
        idle(500);
        String sent = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(sent, sent != null && !sent.equals(before) && sent.contains("bottom_reached"));
        // one message until the page grows
        scroll.fling(2000);
        idle(500);
        // Still the bottom_reached script of the first fling, so the second fling evaluated
        // nothing else.
        assertEquals(sent, shadowOf(page).getLastEvaluatedJavascript());
    }

    /**
     * Climbs through getParent while the parent is a View; at the top the parent is the view root,
     * which is not a View, so the loop ends and false is returned.
     */
    private static boolean isInside(View view, View ancestor) {
        for (Object p = view; p instanceof View; p = ((View) p).getParent()) {
            if (p == ancestor) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth first: each fragment is checked and then its child fragments, before the next sibling;
     * a news fragment with no view yet is skipped, but its children are still searched.
     */
    private static ContractDetails4NewsFragment find(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof ContractDetails4NewsFragment && fragment.getView() != null) {
                return (ContractDetails4NewsFragment) fragment;
            }
            ContractDetails4NewsFragment found = find(fragment.getChildFragmentManager());
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
