package atws.screens.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.stream.Collectors;

import app.combo.ui.OptionChainPage;
import app.contracts.ContractDetailsOpener;
import atws.activity.combo.OptionChainActivity;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.shared.activity.combo.OptionChainRow;

/**
 * The native option chain from contract details 2's options action: the stand-in's expiries, the strikes of the first
 * expiry around the stock's price, and the quotes of the options in view, which the calls' and the puts' cells show
 * (the option chain's bid, ask and last columns, which the backend's column descriptors map).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.details.nativechain", qualifiers = "w360dp-h1800dp")
public class OptionChainTest extends StandInTest {

    @Test
    public void optionChainShowsTheStrikes() throws Exception {
        Activity main = openMainScreen();
        Intent intent = new ContractDetailsOpener().createDetailsIntent(main, "265598", "STK");
        ContractDetailsActivity2 details = open(ContractDetailsActivity2.class, intent);
        idle(1000);
        details.openOptionsChainScreen();
        Intent chainIntent = started(details);
        assertEquals(OptionChainActivity.class.getName(), chainIntent.getComponent().getClassName());
        OptionChainActivity chain = open(OptionChainActivity.class, chainIntent);
        idle(2000);
        List<String> texts = texts(chain);
        // the first expiry's page, its strikes in the middle column
        assertTrue(texts.toString(), texts.get(0).matches("\\d{8}"));
        OptionChainPage page = chain.pageTracker().getCurrentPage();
        assertEquals(texts.get(0), page.getExpiry());
        List<String> strikes = page.getRows().stream().map(OptionChainRow::getStrike).collect(Collectors.toList());
        // the middle column shows a run of them in view, the strike at the money among them
        List<String> shown = texts((View) chain.getCurrentAdapter().listViews.get(1));
        OptionChainRow atm = page.findRow(page.getSelectedStrike());
        assertNotNull(strikes + " " + page.getSelectedStrike(), atm);
        assertTrue(strikes + " " + shown, strikes.size() >= 10 && shown.size() >= 5 && strikes.containsAll(shown)
                && shown.contains(atm.getStrike()));
        // the options at the money came with their quotes: a call's delta between 0 and 1, a put's below 0
        assertNotNull(atm.toString(), atm.getLastPrice(true));
        assertTrue(atm.toString(), atm.getDelta(true) > 0 && atm.getDelta(true) < 1 && atm.getDelta(false) < 0);
        // the row's call cells (left list) show the call's quotes, its put cells (right list) the put's
        List<String> calls = texts(cells(chain, 0, atm));
        List<String> puts = texts(cells(chain, 2, atm));
        assertTrue(calls + " " + atm, calls.containsAll(List.of(atm.getBidPrice(true), atm.getAskPrice(true), atm.getLastPrice(true))));
        assertTrue(puts + " " + atm, puts.containsAll(List.of(atm.getBidPrice(false), atm.getAskPrice(false), atm.getLastPrice(false))));
    }

    /** The view of the row in the current page's list (0 calls, 1 strikes, 2 puts), scrolled into view. */
    static View cells(OptionChainActivity chain, int list, OptionChainRow row) throws InterruptedException {
        ListView view = (ListView) chain.getCurrentAdapter().listViews.get(list);
        int position = chain.getCurrentAdapter().rows.indexOf(row);
        if (position < view.getFirstVisiblePosition() || position > view.getLastVisiblePosition()) {
            view.setSelection(position);
            idle(300);
        }
        View cells = view.getChildAt(position - view.getFirstVisiblePosition());
        assertNotNull("no row " + position + " in view from " + view.getFirstVisiblePosition(), cells);
        return cells;
    }
}
