package atws.screens.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import atws.shared.activity.orders.OrderConditionFilter;
import atws.shared.activity.orders.OrderEntryDataHolder;
import app.tagging.FieldTags;
import orders.ExchangeCapability;
import orders.OrderFields;
import orders.OrderStatusSubscription;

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
        // held inactive, the IOC order takes the exchanges of its time in force (not of its size)
        OrderEntryDataHolder holder = status.fragment().dataHolder();
        OrderStatusSubscription order = ((OrderFields.RulesBackedOrderFields) holder.getCurrentOrder()).order;
        order.orderMessage.set(FieldTags.ORD_STATUS.of("Inactive"));
        order.orderMessage.set(FieldTags.TIF_DURATION.of("IOC"));
        assertTrue(new OrderConditionFilter(holder).accept(new ExchangeCapability("IOC", 0)));
    }
}
