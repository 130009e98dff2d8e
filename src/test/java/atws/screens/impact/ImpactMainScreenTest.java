package atws.screens.impact;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.account.AccountActivity;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.portfolio.ImpactPortfolioContainerActivity;
import atws.impact.quotes.ImpactQuotesFragment;
import atws.impact.transactionhistory.ImpactTransactionHistoryFragment;

/**
 * The impact flavour's main screen and the pages of its bottom navigation: the watchlist (where the login lands),
 * orders and trades, account, portfolio.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.impact.homepage")
public class ImpactMainScreenTest extends ImpactScreens {

    @Test
    public void bottomNavigationPages() throws Exception {
        RootContainerActivity root = openMainScreen();
        // The login lands on the watchlist page: the stand-in keeps no watchlist, so it shows its empty row.
        assertTrue(root.fragment() instanceof ImpactQuotesFragment);
        assertTrue(texts(root).toString(), texts(root).contains("No stocks in this watchlist yet"));

        // the first login's lens settings (ImpactLensSettingsTest)
        started(root);
        // the main screen switches to a page of its own in place
        assertNull(click(root, "Orders and trades"));
        assertTrue(root.fragment() instanceof ImpactTransactionHistoryFragment);
        assertTrue(texts(root).toString(), texts(root).contains("Transactions"));

        Intent accountPage = click(root, "Account");
        assertNotNull("the account item opened nothing", accountPage);
        AccountActivity account = open(AccountActivity.class, accountPage);
        assertNotNull("the account page shows nothing", account.fragment().getFragment().getView());

        Intent portfolioPage = click(root, "Portfolio");
        assertNotNull("the portfolio item opened nothing", portfolioPage);
        ImpactPortfolioContainerActivity portfolio = open(ImpactPortfolioContainerActivity.class, portfolioPage);
        assertTrue(texts(portfolio).toString(), texts(portfolio).contains(ACCOUNT));
    }

    /** Taps the bottom navigation's item of that title: the intent that it started, if any. */
    private static Intent click(RootContainerActivity root, String title) throws InterruptedException {
        BottomNavigationView nav = root.findViewById(R.id.bottomNavigation);
        Menu menu = nav.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                nav.setSelectedItemId(menu.getItem(i).getItemId());
                return started(root);
            }
        }
        throw new AssertionError("no item " + title + " in the bottom navigation");
    }
}
