/*
 * Opens the orders and trades page from the nav menu. It checks that the page replaces the root
 * activity's fragment instead of starting an activity, that its title is Orders and trades, and
 * that the page shows the Orders and Trades labels.
 */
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

import atws.activity.jaltavio.OrdersTradesFragment;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;

import java.util.List;

/** The orders and trades page, from the main screen's nav menu. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.regular.orderstrades", qualifiers = "w360dp-h1800dp")
public class OrdersTradesScreenTest extends StandInTest {

    @Test
    public void ordersAndTradesOpensFromTheNavMenu() throws Exception {
        RootContainerActivity root = openMainScreen();
        // A null result means the click started no activity, because the page opens in place
        // inside the root activity.
        assertNull(Screens.clickMenu(root, "Orders and trades"));
        idle(1000);
        // The simple class name is checked first, so a wrong page fails here before the cast on
        // the next line could throw.
        assertEquals("OrdersTradesFragment", root.fragment().getClass().getSimpleName());
        assertEquals("Orders and trades", ((OrdersTradesFragment) root.fragment()).getTitle());
        assertTrue(Screens.page(root).toString(), Screens.page(root).containsAll(List.of("Orders", "Trades")));
    }
}
