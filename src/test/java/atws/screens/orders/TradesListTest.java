/*
 * Checks that a filled buy shows in the trades tab of the orders and trades page. A limit of 1000
 * is used so that the order fills rather than staying working. After the submit, the test switches
 * to the page, selects the tab at index 1 once its title is confirmed as "Trades", and reads the
 * first list item's order model.
 */
package atws.screens.orders;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.main.RootContainerActivity;
import app.trades.state.Order;
import atws.activity.orders.OrderEditActivity;
import atws.activity.trades.TradeRow;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.screens.regular.Screens;

/** A marketable order fills at the backend: the trades tab of the orders and trades page lists its trade. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.orders.trades", qualifiers = "w360dp-h1800dp")
public class TradesListTest extends StandInTest {

    @Test
    public void theFilledOrderShowsInTheTradesList() throws Exception {
        RootContainerActivity root = openMainScreen();
        OrderEditActivity order = OrderScreens.openBuy(root, "265598");
        OrderScreens.type(order.findViewById(R.id.quantity_field), "10");
        OrderScreens.type(order.findViewById(R.id.price_label), "1000");
        OrderScreens.slide(order.findViewById(R.id.SliderTransmit));
        OrderScreens.accept(order);
        // A longer wait than for a working order, so that the fill reaches the app before the page
        // opens.
        idle(3000);
        Screens.clickMenu(root, "Orders and trades");
        idle(2000);
        TabLayout tabs = root.findViewById(R.id.tabs);
        // Confirms that index 1 is the trades tab before selecting it, so a change in tab order
        // fails here with a clear message.
        assertEquals("Trades", String.valueOf(tabs.getTabAt(1).getText()));
        tabs.getTabAt(1).select();
        idle(3000);
        ListView list = root.findViewById(R.id.trades_list);
        assertEquals(Screens.page(root).toString(), 1, list.getCount());
        // Reads the adapter's item rather than the row's texts, so the quantity and side come from
        // the trade's order data; 'B' is the buy side.
        Order trade = ((TradeRow) list.getItemAtPosition(0)).getOrder();
        assertEquals("10", trade.getQuantity());
        assertEquals(Character.valueOf('B'), trade.getSide());
    }
}
