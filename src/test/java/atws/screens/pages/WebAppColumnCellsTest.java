/*
 * Adds one contract to the watchlist and checks that its row lays out one cell per web app column.
 * The test builds a quote item from the contract and adds it through the quotes fragment. It then
 * polls: each round idles, takes the first row's record, and reads that record's last price and
 * change by their market data tags. It looks for a visible text view that shows exactly that last
 * price. The parent of that view is the row's group of cells, whose child count and first two
 * texts are compared with the record.
 */
package atws.screens.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.contract.select.ContractSelectedParcelable;
import app.tagging.FieldTags;
import atws.activity.main.RootContainerActivity;
import atws.activity.quotes.BaseQuotesFragment;
import atws.activity.quotes.QuotesAdapter;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import contracts.QuotePersistentItem;

import app.contracts.ConidExchange;
import control.Record;

/**
 * A contract added to the watchlist gets a row whose web app columns (the backend's columns.json: Last, Change,
 * Change %, Volume) each have a cell of their own, showing the record's value of the column's market data tag.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.pages.webappcolumns", qualifiers = "w360dp-h1800dp")
public class WebAppColumnCellsTest extends StandInTest {

    @Test
    public void watchlistRowShowsEachColumnsFieldInItsOwnCell() throws Exception {
        RootContainerActivity root = openMainScreen();
        // The contract key string is parsed into a ConidExchange; the builder below adds the
        // security type and symbol that the row needs.
        ConidExchange contract = new ConidExchange("265598@SMART");
        BaseQuotesFragment quotes = (BaseQuotesFragment) root.fragment();
        QuotePersistentItem.Builder stock = new QuotePersistentItem.Builder(contract);
        stock.secType = "STK";
        stock.symbol = "AAPL";
        quotes.addContracts(new ContractSelectedParcelable[]{new ContractSelectedParcelable(stock.build())}, 0);

        ViewGroup cells = null;
        String last = null;
        String change = null;
        // Polls up to 50 rounds of idle(200), stopping as soon as cells is found. Each step passes
        // null along: no adapter or no rows gives no record, no record gives no last price, and a
        // price not yet shown gives no cell, so early rounds simply retry.
        for (int i = 0; i < 50 && cells == null; i++) {
            idle(200);
            QuotesAdapter rows = quotes.getCurrentAdapter();
            Record record = rows != null && !rows.getRows().isEmpty() ? rows.getRowAt(0).quoteRecord() : null;
            last = record == null ? null : record.marketDataValue(FieldTags.LAST_PRICE.getTag());
            change = record == null ? null : record.marketDataValue(FieldTags.CHANGE.getTag());
            // shown returns the first match in depth-first order, so the search relies on no
            // earlier visible text view showing the same string as the last price.
            View cell = last == null ? null : shown(quotes.getView(), last);
            cells = cell == null ? null : (ViewGroup) cell.getParent();
        }
        assertNotNull("the watchlist shows no last price of the row's record", cells);
        // One cell a column, in the columns' order.
        assertEquals(4, cells.getChildCount());
        assertEquals(last, text(cells, 0));
        assertEquals(change, text(cells, 1));
    }

    /**
     * Returns the text of the child at index, or null when the group has fewer children; a child
     * that is not a TextView throws ClassCastException.
     */
    private static String text(ViewGroup cells, int index) {
        return index < cells.getChildCount() ? ((TextView) cells.getChildAt(index)).getText().toString() : null;
    }

    /** The shown text view of exactly that text, or null. */
    private static View shown(View view, String text) {
        // The search stops at any view that is not VISIBLE, so text under an invisible or gone
        // parent never matches, even if the child itself is visible.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the whole character sequence, so a partial match such as "1.2"
        // inside "1.23" does not count.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The instanceof check is part of the loop condition, so a leaf view runs no iterations;
        // the first match in child order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
