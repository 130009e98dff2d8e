package atws.screens.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.orders.OrderEditActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;

/**
 * An order placed from the order entry: quantity and limit price typed, slid to buy, the quick trade warning accepted,
 * transmitted to the stand-in, whose answer (the order's id) reaches the screen's order logic.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.orders.place", qualifiers = "w360dp-h1800dp")
public class PlaceOrderTest extends StandInTest {

    @Test
    public void slideToBuyTransmitsTheOrder() throws Exception {
        OrderEditActivity order = OrderScreens.openBuy(openMainScreen(), "265598");
        OrderScreens.type(order.findViewById(R.id.quantity_field), "10");
        OrderScreens.type(order.findViewById(R.id.price_label), "300");
        assertEquals(10.0, order.fragment().dataHolder().quantity(), 0);
        assertEquals(300.0, order.fragment().dataHolder().limitPrice(), 0);
        OrderScreens.slide(order.findViewById(R.id.SliderTransmit));
        OrderScreens.accept(order);
        idle(2000);
        assertTrue(texts(order).toString(), texts(order).contains("Submitting"));
        // the stand-in's first order
        assertEquals(Long.valueOf(1), order.fragment().getSubscription().presenter.submitTask.fallbackOrderId);
    }
}
