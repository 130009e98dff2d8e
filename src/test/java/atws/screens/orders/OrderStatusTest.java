package atws.screens.orders;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.orders.OrderEditActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;

/**
 * The working order's row in the orders and trades page opens the order's status screen: the order of the row, whose
 * status from the backend (working) offers the cancel and no longer the transmit, with the order's limit as the price
 * rules format it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.orders.status", qualifiers = "w360dp-h1800dp")
public class OrderStatusTest extends StandInTest {

    @Test
    public void theOrdersRowOpensItsStatusScreen() throws Exception {
        OrderEditActivity status = OrderScreens.openWorkingOrder(openMainScreen());
        assertEquals(1L, status.getIntent().getLongExtra("atws.act.order.orderId", -1));
        assertEquals(View.VISIBLE, status.findViewById(R.id.SliderCancel).getVisibility());
        assertEquals(View.GONE, status.findViewById(R.id.SliderTransmit).getVisibility());
        assertEquals("1.00", ((TextView) status.findViewById(R.id.price_field)).getText().toString());
    }
}
