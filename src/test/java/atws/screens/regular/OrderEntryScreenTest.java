/*
 * Opens stock contract details, clicks the buy button and checks the started intent: its target
 * must be OrderEditActivity and its order side extra must be 'B'. The order screen opened from
 * that intent must show the buy title and the slide-to-buy text.
 */
package atws.screens.regular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.activity.orders.OrderEditActivity;

import java.util.List;

/** Order entry, from the buy button of contract details. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.regular.orderentry", qualifiers = "w360dp-h1800dp")
public class OrderEntryScreenTest extends StandInTest {

    @Test
    public void buyOpensTheOrderEntry() throws Exception {
        Activity details = Screens.openContractDetails(openMainScreen(), "265598", "STK");
        details.findViewById(R.id.btn_buy).performClick();
        Intent intent = started(details);
        assertEquals(OrderEditActivity.class.getName(), intent.getComponent().getClassName());
        // The ' ' default is returned when the extra is missing, so a missing side fails the
        // comparison instead of throwing.
        assertEquals('B', intent.getCharExtra("atws.act.contractdetails.orderSide", ' '));
        OrderEditActivity order = open(OrderEditActivity.class, intent);
        assertTrue(texts(order).toString(), texts(order).containsAll(List.of("Order Buy", "Slide to buy")));
    }
}
