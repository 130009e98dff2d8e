/*
 * Runs under the impact build that ImpactTrades switches on. The test buys 5 of contract 265598
 * through the impact order entry and waits for that entry to finish. It then opens the trades tab
 * of the orders and trades page and expects exactly one row without error text. Clicking that row
 * must start ImpactTradeDetailsActivity, which must show the account and "E1". buy builds the
 * contract details intent by hand, presses Buy, commits the quantity and drags the transmit slider
 * with synthetic touch events.
 */
package atws.screens.trades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import app.contract.select.ContractSelectedParcelable;
import app.contracts.ConidExchange;
import app.navigation.NavigationHub;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.contractdetails3.ContractDetailsActivity3;
import atws.impact.orders.ImpactOrderEditActivity;
import atws.impact.trades.ImpactTradesFragment;
import atws.impact.transactionhistory.ImpactTradeDetailsActivity;
import atws.impact.transactionhistory.ImpactTransactionHistoryFragment;
import atws.shared.orderstrades.OrdersTradesPageType;
import contracts.QuotePersistentItem;

/**
 * An impact order bought from the contract details fills: its trade shows in the trades tab of the orders and trades
 * page, and its row opens the impact trade details with the trade's figures.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.impact.trades", qualifiers = "w360dp-h1800dp")
public class ImpactTradeDetailsTest extends ImpactTrades {

    @Test
    public void theTradeRowOpensItsDetails() throws Exception {
        RootContainerActivity root = openMainScreen();
        // the first login's lens settings
        started(root);
        ImpactOrderEditActivity entry = buy(root, "5");
        // Waits at most 50 × 100 ms, about 5 s, for the order entry to finish. The test goes on
        // either way once the loop ends.
        for (int i = 0; i < 50 && !entry.isFinishing(); i++) {
            idle(100);
        }
        ImpactTransactionHistoryFragment page = openTab(root, OrdersTradesPageType.TRADES);
        idle(3000);
        ListView list = null;
        // The list lives in a child fragment of the page. If several ImpactTradesFragment children
        // were present, the last one's list would be used.
        for (Fragment child : page.getChildFragmentManager().getFragments()) {
            if (child instanceof ImpactTradesFragment) {
                list = child.getView().findViewById(R.id.trades_list);
            }
        }
        assertNotNull("the trades tab shows no list", list);
        // The message carries every text on the page, so a wrong count shows what the tab held.
        assertEquals(texts(page.getView()).toString(), 1, list.getCount());
        // the row reads its trade, its time included (no "Error" in place of the description)
        List<String> row = texts(list.getChildAt(0));
        assertFalse(row.toString(), row.contains(root.getString(R.string.ERROR)));
        // Passes position 0 and that row's item id, as a tap on the first row would.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // started(root) returns the intent that the row click started from the root activity.
        Intent intent = started(root);
        assertNotNull("the trade row opened nothing", intent);
        ImpactTradeDetailsActivity details = open(ImpactTradeDetailsActivity.class, intent);
        idle(2000);
        List<String> shown = texts(details);
        // ACCOUNT comes from ImpactTrades, the account the backend gives alice.
        assertTrue(shown.toString(), shown.contains(ACCOUNT));
        assertTrue(shown.toString(), shown.contains("E1"));
    }

    /** Opens the order entry from Buy of the contract details, types the quantity and slides to buy. */
    private static ImpactOrderEditActivity buy(RootContainerActivity root, String qty) throws Exception {
        // The contract is given as conid and exchange in the form "265598@SMART", then wrapped in
        // the parcelable that travels as the atws.contractdetails.data extra.
        ContractSelectedParcelable contract = new ContractSelectedParcelable(new QuotePersistentItem(new ConidExchange("265598@SMART")));
        Intent details = new Intent(root, NavigationHub.getLaunchIntents().getContractDetailsActivity()).putExtra("atws.contractdetails.data", contract);
        ContractDetailsActivity3 cd = open(ContractDetailsActivity3.class, details);
        cd.findViewById(R.id.btn_buy).performClick();
        // The Buy click starts the order entry from the details activity, and started(cd) returns
        // that intent.
        ImpactOrderEditActivity entry = open(ImpactOrderEditActivity.class, started(cd));
        idle(1000);
        EditText quantity = entry.findViewById(R.id.LinearLayoutQTYHolder).findViewById(R.id.QtyEditor);
        quantity.setText(qty);
        // The done action commits the typed quantity, as the keyboard's done key would.
        quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(500);
        View slider = entry.findViewById(R.id.SliderTransmit);
        // All four events share the down time t and are 50 ms apart. The finger goes down at the
        // slider's left edge at half its height, moves to half and then to full width, and lifts
        // at the right edge, so the slider is dragged all the way across.
        long t = SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, slider.getWidth() / 2f, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, slider.getWidth(), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, slider.getWidth(), y, 0));
        return entry;
    }
}
