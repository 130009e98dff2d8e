package atws.screens.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.orders.OrderEditActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.shared.activity.orders.BaseOrderEntryDataHolder;
import atws.shared.activity.orders.OrderEntryDataHolder;

import java.util.List;

/**
 * An order placed from the order entry, which opens with the rules' default quantity and limit: quantity and limit
 * price typed, slid to buy, the quick trade warning accepted, transmitted to the stand-in, whose answer completes the
 * submit: the screen stays as the submitted order's (the stand-in grants no post-order screen), its slider no longer
 * "Submitting". Switched to a cash amount and none typed, the order doesn't verify, so none goes out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.orders.place", qualifiers = "w360dp-h1800dp")
public class PlaceOrderTest extends StandInTest {

    @Test
    public void slideToBuyTransmitsTheOrder() throws Exception {
        OrderEditActivity order = OrderScreens.openBuy(openMainScreen(), "265598");
        // the new order starts from the defaults that the rules' presets give: the stand-in's order size and price
        assertEquals(100.0, order.fragment().dataHolder().quantity(), 0);
        assertNotNull(order.fragment().dataHolder().limitPrice());
        // switched to a cash amount with none typed, the order doesn't verify, so none goes out
        OrderEntryDataHolder holder = order.fragment().dataHolder();
        holder.toggleCashQuantity();
        assertEquals(OrderEntryDataHolder.ERROR_PREFIX + " " + OrderEntryDataHolder.QUANTITY_LABEL,
                holder.verify(BaseOrderEntryDataHolder.VerificationType.Regular));
        holder.toggleCashQuantity();
        OrderScreens.type(order.findViewById(R.id.quantity_field), "10");
        OrderScreens.type(order.findViewById(R.id.price_label), "300");
        assertEquals(10.0, order.fragment().dataHolder().quantity(), 0);
        assertEquals(300.0, order.fragment().dataHolder().limitPrice(), 0);
        OrderScreens.slide(order.findViewById(R.id.SliderTransmit));
        OrderScreens.accept(order);
        idle(2000);
        // the stand-in's answer completed the submit: the screen is the submitted order's, its slider no longer submitting
        List<String> after = texts(order);
        assertFalse(after.toString(), after.contains("Submitting"));
        assertTrue(after.toString(), after.contains("Slide to buy"));
        assertFalse(order.isFinishing());
    }
}
