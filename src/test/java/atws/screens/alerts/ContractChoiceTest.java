/*
 * Checks the round trip from the watchlist to the contract search and back. The watchlist
 * fragment's onAddQuote starts the search, and the main screen gets a controller made around the
 * activity already running, so it can be paused while the search runs and resumed afterwards.
 * StandInTest.choose picks IBM, and the test checks the search's finish state, its result code and
 * the stock type. The result is then delivered to the main screen, and the watchlist must contain
 * the chosen contract only after the main screen resumes. contracts reads the watchlist's rows as
 * strings in the form the chosen contract is compared in.
 */
package atws.screens.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

import app.contract.select.ContractSelectedParcelable;
import app.quotes.QuoteRow;
import atws.activity.main.RootContainerActivity;
import atws.activity.quotes.BaseRegularQuotesFragment;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;

/**
 * The stock chosen from the watchlist's contract search: the search asks for its details (its record's market data),
 * hands it back to the watchlist and the watchlist gets its row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.alerts.choice", qualifiers = "w360dp-h1800dp")
public class ContractChoiceTest extends StandInTest {

    @Test
    public void theChosenStockJoinsTheWatchlist() throws Exception {
        RootContainerActivity root = openMainScreen();
        BaseRegularQuotesFragment watchlist = (BaseRegularQuotesFragment) root.fragment();
        watchlist.onAddQuote();
        Intent searchIntent = started(root);
        // The main screen goes behind the search (its own controller, not attached again) and comes back to its result.
        ActivityController<RootContainerActivity> below = ReflectionHelpers.callConstructor(ActivityController.class,
                ClassParameter.from(Activity.class, root), ClassParameter.from(Intent.class, root.getIntent()));
        below.pause().stop();
        QueryContractActivity search = StandInTest.choose(searchIntent, "IBM");

        ShadowActivity result = shadowOf(search);
        assertTrue("the search stayed open", search.isFinishing());
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        // The chosen contract is held as a string, in the same form contracts produces through
        // String.valueOf.
        String chosen = ContractSelectedParcelable.fromIntent(result.getResultIntent()).conidExchange().toString();
        assertEquals("STK", ContractSelectedParcelable.fromIntent(result.getResultIntent()).getQuoteItem().getSecType());
        // This must hold before the result is delivered, or the final check could pass without the
        // search having added anything.
        assertFalse(contracts(watchlist).contains(chosen));

        // The result is delivered before restart and resume, matching Android, which hands results
        // to an activity before it resumes.
        shadowOf(root).receiveResult(searchIntent, result.getResultCode(), result.getResultIntent());
        below.restart().start().resume();
        idle(1500);
        assertTrue(chosen + " not in " + contracts(watchlist), contracts(watchlist).contains(chosen));
    }

    /**
     * Each row must be a QuoteRow; an empty watchlist yields an empty list.
     */
    private static List<String> contracts(BaseRegularQuotesFragment watchlist) {
        List<String> contracts = new ArrayList<>();
        for (Object row : watchlist.getCurrentAdapter().getRows()) {
            contracts.add(String.valueOf(((QuoteRow) row).conidExchange()));
        }
        return contracts;
    }
}
