package atws.screens.orders;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.orders.BaseOrderRow;
import atws.activity.main.RootContainerActivity;
import atws.activity.orders.OrderEditActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;

/**
 * The order's status screen modifies the working order's quantity: the new quantity typed in and the modify slider slid
 * reach the stand-in, and the orders list shows the order with the new quantity and the limit it had (the screen holds
 * the live order's limit, which goes out with the change).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.orders.modifyqty", qualifiers = "w360dp-h1800dp")
public class OrderModifyQuantityTest extends StandInTest {

    @Test
    public void theStatusScreenModifiesTheQuantity() throws Exception {
        RootContainerActivity root = openMainScreen();
        OrderEditActivity status = OrderScreens.openWorkingOrder(root);
        OrderScreens.type(status.findViewById(R.id.quantity_field), "20");
        OrderScreens.slide(status.findViewById(R.id.SliderTransmitModify));
        idle(3000);
        ListView list = root.findViewById(R.id.live_orders_list);
        BaseOrderRow row = (BaseOrderRow) list.getItemAtPosition(0);
        assertEquals(1.0, row.getRecord().getLimitPrice(), 0);
        assertEquals("20", row.getQuantityText());
    }
}
