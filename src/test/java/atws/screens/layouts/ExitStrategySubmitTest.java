/*
 * Buys 10 at a limit of 400, opens the exit strategy of the bought position through
 * OrderActionsHelper and waits for the stop loss row to show a profit or loss. It then creates the
 * exit orders and submits them through the preview dialog, which the test builds and shows itself
 * with the activity's onCreateDialog and onPrepareDialog, both given the same id. After the exit
 * screen closes, the orders list is polled until its two sell rows show one filled and one
 * cancelled.
 */
package atws.screens.layouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.contract.select.ContractSelectedParcelable;
import atws.activity.base.BaseActivity;
import atws.activity.contractdetails2.OrderActionsHelper;
import atws.activity.main.RootContainerActivity;
import atws.activity.orders.ExitStrategyActivity;
import atws.activity.orders.OrderEditActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.screens.orders.OrderScreens;
import atws.screens.regular.Screens;

/**
 * The exit strategy of a bought position: its create orders button previews the profit taker and stop loss, whose
 * submit sends them to the stand-in as one group and closes the screen on its answer. The orders list shows both
 * sells beside the buy; once the price reaches one of them (within a wave of the price), it fills and the other is
 * cancelled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.layouts.exitsubmit", qualifiers = "w360dp-h1800dp")
public class ExitStrategySubmitTest extends StandInTest {

    @Test
    public void theExitOrdersReachTheOrdersListAndAFillCancelsTheOther() throws Exception {
        RootContainerActivity root = openMainScreen();
        OrderEditActivity order = OrderScreens.openBuy(root, "265598");
        OrderScreens.type(order.findViewById(R.id.quantity_field), "10");
        OrderScreens.type(order.findViewById(R.id.price_label), "400");
        OrderScreens.slide(order.findViewById(R.id.SliderTransmit));
        OrderScreens.accept(order);
        idle(2000);
        Activity details = Screens.openContractDetails(root, "265598", "STK");
        OrderActionsHelper.showExitStrategyForOrder((BaseActivity<?>) details, ContractSelectedParcelable.fromIntent(details.getIntent()), 'B', null);
        Intent intent = started(details);
        assertNotNull("the exit strategy action started nothing", intent);
        ExitStrategyActivity exit = open(ExitStrategyActivity.class, intent);
        // The wait ends at the first profit or loss text of the stop loss row, or after 40 rounds
        // of a 250 ms sleep and a 200 ms idle, about 18 seconds in all.
        for (int i = 0; i < 40 && texts(exit.findViewById(R.id.stop_loss).findViewById(R.id.profit_loss_value)).isEmpty(); i++) {
            Thread.sleep(250);
            idle(200);
        }
        exit.findViewById(R.id.create_orders).performClick();
        // Both calls get the same id and a fresh Bundle; the dialog is prepared before it is shown
        // so that its submit button can be clicked.
        Dialog preview = exit.onCreateDialog(175, new Bundle());
        exit.onPrepareDialog(175, preview, new Bundle());
        preview.show();
        preview.findViewById(R.id.submit_button).performClick();
        idle(2000);
        assertTrue("the stand-in's answer did not close the exit strategy", exit.isFinishing());
        Screens.clickMenu(root, "Orders and trades");
        ListView list = root.findViewById(R.id.live_orders_list);
        List<String> sells = new ArrayList<>();
        // Each round rebuilds the sell list from the rows now laid out; the loop stops once both a
        // Filled and a Cancelled status are seen, or after 90 rounds of 500 ms, 45 seconds.
        for (int i = 0; i < 90 && !(sells.contains("Filled") && sells.contains("Cancelled")); i++) {
            idle(500);
            sells.clear();
            for (int row = 0; row < list.getChildCount(); row++) {
                // A row counts as a sell when one of its texts equals "S"; its status is read from
                // the indicator's content description, not from a text.
                if (texts(list.getChildAt(row)).contains("S")) {
                    sells.add(String.valueOf(list.getChildAt(row).findViewById(R.id.orderStatusIndicator).getContentDescription()));
                }
            }
        }
        // Three orders in all, the buy and the two exit sells; getCount counts the adapter's
        // items, while the loop above reads only the children that are laid out.
        assertEquals(Screens.page(root).toString(), 3, list.getCount());
        assertEquals(sells.toString(), 2, sells.size());
        assertTrue(sells.toString(), sells.contains("Filled") && sells.contains("Cancelled"));
    }
}
