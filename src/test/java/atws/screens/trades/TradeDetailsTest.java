/*
 * Buys 10 of contract 265598 at 1000 through the regular order entry, then opens "Orders and
 * trades" from the menu and selects its second tab. That tab's trades list must hold one row.
 * Clicking the row must start TradeDetailsActivity, which must show the size and time labels along
 * with "10" and "E1". Finally, the close position action must start an order entry for a sell.
 */
package atws.screens.trades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import atws.activity.main.RootContainerActivity;
import atws.activity.orders.OrderEditActivity;
import atws.activity.trades.TradeDetailsActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.screens.orders.OrderScreens;
import atws.screens.regular.Screens;

/** A filled order's row in the trades tab opens the trade's details with its figures and actions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.activity.trades", qualifiers = "w360dp-h1800dp")
public class TradeDetailsTest extends StandInTest {

    @Test
    public void theTradeRowOpensItsDetails() throws Exception {
        RootContainerActivity root = openMainScreen();
        OrderEditActivity order = OrderScreens.openBuy(root, "265598");
        OrderScreens.type(order.findViewById(R.id.quantity_field), "10");
        OrderScreens.type(order.findViewById(R.id.price_label), "1000");
        OrderScreens.slide(order.findViewById(R.id.SliderTransmit));
        OrderScreens.accept(order);
        // Gives the backend 3 s to fill the order before the page is opened.
        idle(3000);
        Screens.clickMenu(root, "Orders and trades");
        idle(2000);
        TabLayout tabs = root.findViewById(R.id.tabs);
        // Index 1, the second tab, is where the trades list is expected.
        tabs.getTabAt(1).select();
        idle(3000);
        ListView list = root.findViewById(R.id.trades_list);
        // Screens.page(root) goes into the message so a wrong count shows which page was on
        // screen.
        assertEquals(Screens.page(root).toString(), 1, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent intent = started(root);
        assertNotNull("the trade row opened nothing", intent);
        TradeDetailsActivity details = open(TradeDetailsActivity.class, intent);
        idle(2000);
        List<String> shown = texts(details);
        assertTrue(shown.toString(), shown.contains(root.getString(R.string.SIZE)));
        assertTrue(shown.toString(), shown.contains("10"));
        assertTrue(shown.toString(), shown.contains("E1"));
        assertTrue(shown.toString(), shown.contains(root.getString(R.string.TIME)));
        // the stand-in offers closing the position that the trade opened: a sell in the order entry
        ((View) Screens.find(details.getWindow().getDecorView(), root.getString(R.string.CLOSE_POSITION)).getParent()).performClick();
        Intent close = started(details);
        assertNotNull("close position opened nothing", close);
        assertEquals(OrderEditActivity.class.getName(), close.getComponent().getClassName());
        // 'S' is the sell side. The ' ' default is returned when the extra is missing, so a
        // missing side also fails.
        assertEquals('S', close.getCharExtra("atws.act.contractdetails.orderSide", ' '));
    }
}
