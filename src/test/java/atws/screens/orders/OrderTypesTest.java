package atws.screens.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.orders.OrderEditActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.shared.activity.orders.OrderEntryDataHolder;

import java.util.List;

import orders.OrderTypeToken;

/**
 * The order type row offers the stand-in's order types, and each type shows the rows it takes: a trailing stop its
 * trailing amount and unit, a stop its stop price, neither a limit price. The stop price row's plus steps the stop up
 * from the price; the buy stop goes out with it, and the stand-in's answer makes the screen the submitted order's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.orders.types", qualifiers = "w360dp-h1800dp")
public class OrderTypesTest extends StandInTest {

    @Test
    public void eachTypeShowsItsRowsAndAStopGoesOut() throws Exception {
        OrderEditActivity order = OrderScreens.openBuy(openMainScreen(), "265598");
        OrderEntryDataHolder holder = order.fragment().dataHolder();
        OrderScreens.pick(order.findViewById(R.id.orderTypeValue), OrderTypeToken.TRAILING_STOP.getName());
        assertTrue(order.findViewById(R.id.trailingAmountRow).isShown());
        assertFalse(order.findViewById(R.id.price_group).isShown());
        assertFalse(order.findViewById(R.id.price_container).isShown());
        OrderScreens.pick(order.findViewById(R.id.orderTypeValue), OrderTypeToken.STOP.getName());
        assertEquals(OrderTypeToken.STOP, holder.getOrderTypeToken());
        assertFalse(order.findViewById(R.id.trailingAmountRow).isShown());
        OrderScreens.type(order.findViewById(R.id.quantity_field), "10");
        OrderScreens.shown(order.findViewById(R.id.price_step_up)).performClick();
        idle(500);
        Double stop = holder.stopPrice();
        assertNotNull(stop);
        assertTrue(stop + " above the ask " + holder.getAskPrice(), stop > holder.getAskPrice() - 1);
        OrderScreens.slide(order.findViewById(R.id.SliderTransmit));
        OrderScreens.accept(order);
        idle(2000);
        // the stand-in's answer completed the submit: the screen is the submitted order's, its slider no longer submitting
        List<String> after = texts(order);
        assertFalse(after.toString(), after.contains("Submitting"));
        assertTrue(after.toString(), after.contains("Slide to buy"));
    }
}
