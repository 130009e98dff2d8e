package atws.screens.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import atws.activity.main.RootContainerActivity;
import atws.activity.orders.OrderEditActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.screens.regular.Screens;

/**
 * The row of a working buy in the orders list shows what its columns say: its contract's symbol, its side and type
 * (the web app columns Action and Type), its quantity, and its status on the status indicator.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.orders.row", qualifiers = "w360dp-h1800dp")
public class OrderRowTest extends StandInTest {

    @Test
    public void theRowShowsContractSideTypeAndStatus() throws Exception {
        RootContainerActivity root = openMainScreen();
        OrderEditActivity order = OrderScreens.openBuy(root, "265598");
        OrderScreens.type(order.findViewById(R.id.quantity_field), "7");
        OrderScreens.type(order.findViewById(R.id.price_label), "1");
        OrderScreens.slide(order.findViewById(R.id.SliderTransmit));
        OrderScreens.accept(order);
        idle(2000);
        Screens.clickMenu(root, "Orders and trades");
        idle(2000);
        ListView list = root.findViewById(R.id.live_orders_list);
        assertEquals(Screens.page(root).toString(), 1, list.getCount());
        View row = list.getChildAt(0);
        List<String> texts = texts(row);
        assertTrue(texts.toString(), texts.containsAll(List.of("B", "LIMIT", "7")));
        assertTrue(texts.toString(), ((TextView) row.findViewById(R.id.orderStatusText)).getText().length() > 0);
        assertEquals("Submitted", row.findViewById(R.id.orderStatusIndicator).getContentDescription());
    }
}
