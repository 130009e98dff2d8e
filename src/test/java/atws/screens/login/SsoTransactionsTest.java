package atws.screens.login;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import atws.activity.jaltavio.TransactionsWebappFragment;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.shared.orderstrades.OrdersTradesPageType;
import atws.shared.web.WebAppParams;
import backendstub.Backend;

/**
 * The transactions tab (impact build) of a user whom the backend allows SSO signs on at the "auth_redirect" link in two
 * steps (challenge, then the response computed with the session's token), and shows the account's transactions page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.login.sso", qualifiers = "w360dp-h1800dp")
public class SsoTransactionsTest extends StandInTest {

    @BeforeClass
    public static void impactBuildAndSso() throws Exception {
        // Set before this class's backend and screens start, and removed in regularBuild, so later
        // test classes in the same JVM run as the regular build.
        System.setProperty("impactBuild", "true");
        stopBackend();
        // Only alice is allowed SSO, which the transactions tab needs in order to sign on.
        serve(new Backend(0, Map.of("alice", "secret")).allow("alice", "SSO"));
    }

    @AfterClass
    public static void regularBuild() {
        System.clearProperty("impactBuild");
    }

    @Test
    public void theTransactionsTabSignsOnAndShowsTheTransactions() throws Exception {
        RootContainerActivity root = openMainScreen();
        // the first login's lens settings
        started(root);
        BottomNavigationView nav = root.findViewById(R.id.bottomNavigation);
        // Tab titles are CharSequences, hence contentEquals; the bottom item titled Orders and
        // trades is selected, and if no title matches, no tab is selected.
        for (int i = 0; i < nav.getMenu().size(); i++) {
            if ("Orders and trades".contentEquals(nav.getMenu().getItem(i).getTitle())) {
                nav.setSelectedItemId(nav.getMenu().getItem(i).getItemId());
            }
        }
        // Gives the selected tab time to attach its fragment before the pager inside it is looked
        // up.
        idle(500);
        Fragment page = (Fragment) root.fragment();
        ((ViewPager2) page.getView().findViewById(R.id.view_pager)).setCurrentItem(OrdersTradesPageType.TRANSACTIONS.ordinal(), false);
        TransactionsWebappFragment web = null;
        // The SSO sign-on takes several exchanges, so this polls up to 30 rounds of idle(500),
        // searching all fragments each round.
        for (int i = 0; i < 30 && web == null; i++) {
            idle(500);
            web = find(root.getSupportFragmentManager());
        }
        assertNotNull("the transactions tab shows no web page", web);
        WebAppParams params = web.requireArguments().getParcelable("atws.activity.webapp.url.data");
        // The URL must carry the SSO transactions path with the account id; the message shows the
        // actual URL on failure.
        assertTrue(params.getUrl(), params.getUrl().contains("/sso/transactions?acct_id=U2903040"));
    }

    /**
     * Searches depth first, in each manager's order, and returns the first
     * TransactionsWebappFragment found, or null. It descends only into added fragments.
     */
    private static TransactionsWebappFragment find(FragmentManager fragments) {
        for (Fragment f : fragments.getFragments()) {
            TransactionsWebappFragment found = f instanceof TransactionsWebappFragment ? (TransactionsWebappFragment) f
                    : f.isAdded() ? find(f.getChildFragmentManager()) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
