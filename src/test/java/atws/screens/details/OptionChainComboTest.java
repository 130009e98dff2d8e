package atws.screens.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import app.combo.ui.OptionChainPage;
import app.contract.select.ContractSelectedParcelable;
import app.contracts.ConidExchange;
import app.contracts.ContractDetailsOpener;
import atws.activity.combo.OptionChainActivity;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.orders.OrderEditActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment;
import atws.screens.StandInTest;
import atws.shared.activity.combo.OptionChainRow;
import contracts.QuotePersistentItem;

/**
 * The combo built on the native option chain: a tap on a call's cell and on a put's cell makes each a leg, the combo
 * panel shows the legs, Trade has the backend check the combo (COMBO) and opens the combo's order, and add to
 * watchlist offers the checked combo to the watchlists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.details.chaincombo", qualifiers = "w360dp-h1800dp")
public class OptionChainComboTest extends StandInTest {

    @Test
    public void chosenLegsMakeTheCombosOrder() throws Exception {
        Activity main = openMainScreen();
        Intent intent = new ContractDetailsOpener().createDetailsIntent(main, "265598", "STK");
        ContractDetailsActivity2 details = open(ContractDetailsActivity2.class, intent);
        idle(1000);
        details.openOptionsChainScreen();
        OptionChainActivity chain = open(OptionChainActivity.class, started(details));
        idle(2000);
        OptionChainPage page = chain.pageTracker().getCurrentPage();
        OptionChainRow atm = page.findRow(page.getSelectedStrike());
        tap(firstCell(OptionChainTest.cells(chain, 0, atm)));
        tap(firstCell(OptionChainTest.cells(chain, 2, atm)));
        idle(500);
        String call = atm.getSide(true).getConIdEx();
        String put = atm.getSide(false).getConIdEx();
        assertEquals(2, chain.getSubscription().getLegSet().getLegs().size());
        List<String> texts = texts(chain);
        Button trade = button(chain, R.string.TRADE);
        // the combo panel's rows: a leg each
        String strike = atm.getStrike();
        assertTrue(texts.toString(), texts.containsAll(List.of(strike + " C", strike + " P")));
        assertTrue(texts.toString(), trade != null && trade.isEnabled());
        trade.performClick();
        idle(1500);
        Intent order = started(chain);
        assertEquals(OrderEditActivity.class.getName(), order.getComponent().getClassName());
        QuotePersistentItem combo = ((ContractSelectedParcelable) order.getParcelableExtra("atws.contractdetails.data")).getQuoteItem();
        // the combo of the two legs, a unit of each bought, which the backend spelled out
        ConidExchange key = combo.getConIdEx();
        assertEquals(265598, key.conid());
        assertTrue(key.encode(), key.encode().endsWith(";" + ConidExchange.parseConid(call) + "/1;" + ConidExchange.parseConid(put) + "/1"));
        assertEquals("BAG", combo.getSecType());
        assertEquals("+1 " + page.getExpiry() + " " + strike + " C, +1 " + page.getExpiry() + " " + strike + " P", combo.getDescription2());
        // the combo checked again goes to the watchlists' sheet
        button(chain, R.string.add_to_watchlist).performClick();
        idle(1500);
        List<?> pending = chain.getSubscription().subscriptionLogic.pendingLegs;
        assertEquals(1, pending.size());
        assertEquals(key.encode(), ((QuotePersistentItem) pending.get(0)).getConIdEx().encode());
        assertTrue(chain.getSupportFragmentManager().findFragmentByTag(AddToWatchlistsBottomSheetDialogFragment.TAG) != null);
    }

    private static Button button(Activity screen, int text) {
        for (View v : screen.getWindow().getDecorView().getTouchables()) {
            if (v instanceof Button && screen.getString(text).contentEquals(((Button) v).getText())) {
                return (Button) v;
            }
        }
        return null;
    }

    /** The first of the row's cells (the table gives each cell view the id 1862861109). */
    private static View firstCell(View row) {
        if (row.getId() == 1862861109) {
            return row;
        }
        for (int i = 0; row instanceof ViewGroup && i < ((ViewGroup) row).getChildCount(); i++) {
            View cell = firstCell(((ViewGroup) row).getChildAt(i));
            if (cell != null) {
                return cell;
            }
        }
        return null;
    }

    private static void tap(View view) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(200);
    }
}
