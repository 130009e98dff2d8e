/*
 * Follows the impact build's portfolio from the financial lens page to the IA portfolio and then
 * to the invest screen. The impact build is switched on by a system property for the class. The
 * test selects the Portfolio tab, opens the started container, moves its pager to the lens page
 * and checks the lens web view's URL. Messages are fed to each page's "$app" bridge through post;
 * each one should start the next screen, which is opened from the captured intent. The invest
 * intent's web app parameters must carry the model and the default sign-on request.
 */
package atws.screens.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

import atws.activity.main.RootContainerActivity;
import atws.activity.portfolio.PortfolioPages;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.explore.iainvest.IAInvestActivity;
import atws.impact.explore.iaportfolio.IAPortfolioActivity;
import atws.impact.portfolio.ImpactPortfolioContainerActivity;
import atws.screens.StandInTest;
import atws.shared.web.WebAppParams;
import ssoserver.ServerRequest;

/**
 * The IA portfolio page: the portfolio's financial lens page, which loads its link once selected, asks (its
 * "ia-url-open" message) to open the IA portfolio of a URL, whose screen loads it; that page's "invest" message opens
 * the invest screen of the model, which signs on to its page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.pages.ia", qualifiers = "w360dp-h1800dp")
public class IAPortfolioTest extends StandInTest {
    /**
     * Set before any test of the class runs, so the app starts as the impact build.
     */
    @BeforeClass
    public static void impactBuild() {
        System.setProperty("impactBuild", "true");
    }

    /**
     * Cleared after the class, so tests that follow run as the regular build.
     */
    @AfterClass
    public static void regularBuild() {
        System.clearProperty("impactBuild");
    }

    @Test
    public void lensOpensTheIaPortfolioWhichOpensTheInvestPage() throws Exception {
        RootContainerActivity root = openMainScreen();
        // the first login's lens settings
        started(root);
        // Picks the bottom navigation item titled "Portfolio"; with no such item nothing is
        // selected and the portfolio screen is never started.
        BottomNavigationView nav = root.findViewById(R.id.bottomNavigation);
        Menu menu = nav.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if ("Portfolio".contentEquals(menu.getItem(i).getTitle())) {
                nav.setSelectedItemId(menu.getItem(i).getItemId());
            }
        }
        // Selecting the item started the portfolio container; it is opened from that intent.
        ImpactPortfolioContainerActivity portfolio = open(ImpactPortfolioContainerActivity.class, started(root));
        ViewPager2 pager = portfolio.findViewById(R.id.view_pager);
        // The index among the shown pages only, in the user's order; for pages A shown, B hidden,
        // FIN_LENS shown, it is 1. A missing lens gives -1.
        int lensPage = PortfolioPages.userOrderedPages().filter(p -> p.second).map(p -> p.first).collect(java.util.stream.Collectors.toList())
                .indexOf(PortfolioPages.FIN_LENS);
        pager.setCurrentItem(lensPage, false);
        idle(1500);
        // ViewPager2's fragment adapter tags each page fragment "f" followed by its item id, which
        // here is the page index.
        Fragment lens = portfolio.fragment().getChildFragmentManager().findFragmentByTag("f" + lensPage);
        assertNotNull("no financial lens page", lens);
        // the selected lens page loads its link's URL
        String lensUrl = shadowOf(FaqTest.webView(lens.getView())).getLastLoadedUrl();
        // The lens URL lies on the backend's web host from the backend.web property and has query
        // parameters after "?".
        assertTrue(lensUrl, lensUrl != null && lensUrl.startsWith("http://" + System.getProperty("backend.web") + "/page/fin_lens?"));

        String url = "http://" + System.getProperty("backend.web") + "/page/ia";
        // The lens page's message asks the app to open the IA portfolio of that URL.
        post(FaqTest.webView(lens.getView()), "{\"action\":\"ia-url-open\",\"data\":{\"url\":\"" + url + "\"}}");
        Intent intent = started(portfolio);
        assertNotNull("the lens opened nothing", intent);
        assertEquals(IAPortfolioActivity.class.getName(), intent.getComponent().getClassName());
        IAPortfolioActivity ia = open(IAPortfolioActivity.class, intent);
        WebView page = FaqTest.webView(ia.getWindow().getDecorView());
        String loaded = shadowOf(page).getLastLoadedUrl();
        // The IA screen loads the given URL with its own parameters appended after "?".
        assertTrue(loaded, loaded.startsWith(url + "?"));

        // The "invest" message names the model that the invest screen must receive.
        post(page, "{\"action\":\"invest\",\"data\":{\"model\":\"growth\"}}");
        Intent invest = started(ia);
        assertNotNull("the invest message opened nothing", invest);
        assertEquals(IAInvestActivity.class.getName(), invest.getComponent().getClassName());
        // The invest screen's settings travel as WebAppParams under its extra key; the model
        // arrives as a URL parameter.
        WebAppParams params = invest.getParcelableExtra(WebAppParams.EXTRA_KEY);
        assertEquals("growth", params.getUrlParams().get("model"));
        // with the account management request that the invest screen signs on with
        assertEquals(ServerRequest.DEFAULT, params.ssoRequest());
    }

    /** The web page sends the message to the app, as its script does ($app.sendJSON). */
    static void post(WebView web, String json) throws Exception {
        // The object the web view registered under "$app", as the page's script sees it.
        Object bridge = shadowOf(web).getJavascriptInterface("$app");
        // Found through reflection on the bridge's runtime class, since its type is not known
        // here.
        Method send = bridge.getClass().getMethod("sendJSON", String.class);
        // Lets the invoke succeed even when the bridge's class is not public.
        send.setAccessible(true);
        send.invoke(bridge, json);
        // Lets the work that the message posted run, so that the caller can read the started
        // intent or the changed texts.
        idle(500);
    }
}
