/*
 * Places a working order through OrderScreens, slides its status screen's cancel slider, and
 * confirms the cancel time dialog by its positive button. It then reads the orders list that stays
 * behind the status screen.
 */
package atws.screens.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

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

/** The cancel slider of the order's status screen, with the cancel time confirmed, cancels it at the backend: the list shows it cancelled, and the screen no longer offers the cancel. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.orders.cancel", qualifiers = "w360dp-h1800dp")
public class OrderCancelTest extends StandInTest {

    @Test
    public void theStatusScreenCancelsTheOrder() throws Exception {
        RootContainerActivity root = openMainScreen();
        OrderEditActivity status = OrderScreens.openWorkingOrder(root);
        OrderScreens.slide(status.findViewById(R.id.SliderCancel));
        idle(1000);
        // The dialog fragment is looked up by its tag only after the idle, once the slide has
        // shown it.
        DialogFragment time = (DialogFragment) status.getSupportFragmentManager().findFragmentByTag("manualCancelTimeTag");
        ((AlertDialog) time.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the backend's cancel to reach the list and the status screen.
        idle(3000);
        ListView list = root.findViewById(R.id.live_orders_list);
        // openWorkingOrder asserted a single row, so position 0 is this order.
        assertEquals("Cancelled", ((BaseOrderRow) list.getItemAtPosition(0)).getStatusText());
        assertNotEquals(View.VISIBLE, status.findViewById(R.id.SliderCancel).getVisibility());
    }
}
