/*
 * Opens the main screen and then its drawer, and clicks the account row. It checks that the main
 * screen's fragment becomes AccountFragment and that the page shows the account id U2903040. The
 * Portfolio drawer entry must then swap the fragment within the same activity rather than start a
 * new one.
 */
package atws.screens.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.account.AccountFragment;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.screens.regular.Screens;

/** The drawer's account row opens the account page in the main screen; the drawer's entries go on from it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.nav.accountrow", qualifiers = "w360dp-h2400dp")
public class AccountRowTest extends StandInTest {

    @Test
    public void accountRowThenPortfolio() throws Exception {
        RootContainerActivity root = openMainScreen();
        Screens.openDrawer(root);
        root.findViewById(R.id.account_click_area).performClick();
        // The fragment change is asynchronous, so the test idles for a second before reading the
        // fragment class.
        idle(1000);
        assertEquals(AccountFragment.class, root.fragment().getClass());
        assertTrue(Screens.page(root).toString(), Screens.page(root).contains("U2903040"));

        // clickMenu hands back the intent it started, so null means no new activity: the portfolio
        // replaces the account page inside the same activity.
        assertNull("the portfolio page replaces the account page in place", Screens.clickMenu(root, "Portfolio"));
        idle(1000);
        assertEquals("PortfolioContainerFragment", root.fragment().getClass().getSimpleName());
    }
}
