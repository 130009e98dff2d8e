/*
 * Places a buy through the order entry, then opens the orders and trades page and checks that its
 * live orders list shows the order. The buy is opened on "265598" from the main screen, given
 * quantity 10 and limit 300, slid to transmit, and its warning accepted. The idle waits run
 * between the steps so that the backend's answer arrives before the page is switched, and the list
 * fills before it is read.
 */
package atws.screens.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.main.RootContainerActivity;
import atws.activity.orders.OrderEditActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.screens.regular.Screens;

import java.util.List;

/** The order placed from the order entry shows in the list of the orders and trades page: one row, its quantity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.orders.list", qualifiers = "w360dp-h1800dp")
public class OrdersListTest extends StandInTest {

    @Test
    public void thePlacedOrderShowsInTheOrdersList() throws Exception {
        RootContainerActivity root = openMainScreen();
        OrderEditActivity order = OrderScreens.openBuy(root, "265598");
        OrderScreens.type(order.findViewById(R.id.quantity_field), "10");
        OrderScreens.type(order.findViewById(R.id.price_label), "300");
        OrderScreens.slide(order.findViewById(R.id.SliderTransmit));
        OrderScreens.accept(order);
        idle(2000);
        // The menu click is expected to return null; any other result fails the test here, before
        // the list is read.
        assertNull(Screens.clickMenu(root, "Orders and trades"));
        idle(2000);
        ListView list = root.findViewById(R.id.live_orders_list);
        // The current page's description is the failure message, so a wrong count shows which page
        // was up.
        assertEquals(Screens.page(root).toString(), 1, list.getCount());
        // texts collects the strings of the first row's views; the quantity 10 typed above must be
        // among them.
        List<String> row = texts(list.getChildAt(0));
        assertTrue(row.toString(), row.contains("10"));
    }
}
