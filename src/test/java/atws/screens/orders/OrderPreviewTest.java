package atws.screens.orders;

import static org.junit.Assert.assertEquals;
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

/**
 * The order entry's preview button opens its preview section, which shows the stand-in's answer for the order typed:
 * the commission of 1000 shares, their initial margin at the limit, and the rules' warning that the buy costs more than
 * the account's cash.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.orders.preview", qualifiers = "w360dp-h1800dp")
public class OrderPreviewTest extends StandInTest {

    @Test
    public void thePreviewShowsCommissionMarginAndWarning() throws Exception {
        OrderEditActivity order = OrderScreens.openBuy(openMainScreen(), "265598");
        OrderScreens.type(order.findViewById(R.id.quantity_field), "1000");
        OrderScreens.type(order.findViewById(R.id.price_label), "300");
        order.findViewById(R.id.ButtonPreview).performClick();
        idle(2000);
        assertTrue(order.findViewById(R.id.previewRowsContainer).isShown());
        assertEquals("Commission", text(order, R.id.primaryRowText));
        assertEquals("5.00 USD", text(order, R.id.primaryValueText));
        assertEquals("The order costs more than the account's cash", text(order, R.id.secondaryRowText));
        assertEquals("150000.00 USD", text(order, R.id.secondaryValueText));
    }

    private static String text(OrderEditActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
