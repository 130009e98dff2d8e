package atws.screens.regular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;

import java.util.List;

/** The portfolio page, from the main screen's nav menu. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.regular.portfolio", qualifiers = "w360dp-h1800dp")
public class PortfolioScreenTest extends StandInTest {

    @Test
    public void portfolioOpensFromTheNavMenuWithTheAccount() throws Exception {
        RootContainerActivity root = openMainScreen();
        assertNull("the portfolio page replaces the watchlist in place", Screens.clickMenu(root, "Portfolio"));
        idle(1000);
        assertEquals("PortfolioContainerFragment", root.fragment().getClass().getSimpleName());
        assertNotNull(root.findViewById(R.id.portfolio_list));
        // The account chooser, the tabs of the portfolio's pages and the header of its positions' table: the columns of
        // the stand-in's descriptor.
        assertTrue(Screens.page(root).toString(), Screens.page(root).containsAll(List.of(Screens.ACCOUNT, "Portfolio", "Orders", "Balances",
                "INSTRUMENT", "POSITION", "LAST", "MARKET VALUE", "AVG PRICE", "UNREALIZED P&L", "DAILY P&L")));
    }
}
