/*
 * Opens the main screen and checks that its default page is QuotesFragment, with a LAST column
 * among its texts. It then calls the page's add-quote action directly and follows the intent this
 * starts into QueryContractActivity, whose empty state is checked on a device with no search
 * history.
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
import atws.activity.quotes.BaseQuotesFragment;
import atws.activity.selectcontract.QueryContractActivity;
/** The watchlist page of the main screen, and the contract search that adds a contract to it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.regular.watchlist", qualifiers = "w360dp-h1800dp")
public class WatchlistScreenTest extends StandInTest {

    @Test
    public void watchlistShowsItsColumnsAndOpensTheContractSearch() throws Exception {
        RootContainerActivity root = openMainScreen();
        assertEquals("QuotesFragment", root.fragment().getClass().getSimpleName());
        assertTrue(texts(root).toString(), texts(root).contains("LAST"));
        ((BaseQuotesFragment) root.fragment()).onAddQuote();
        // onAddQuote starts an activity instead of swapping fragments, so the search screen is
        // reached by taking the intent the root screen started and opening it by hand.
        Intent search = started(root);
        // Only the target class name is compared, not the intent's extras.
        assertEquals(QueryContractActivity.class.getName(), search.getComponent().getClassName());
        QueryContractActivity screen = open(QueryContractActivity.class, search);
        // Nothing searched yet on this device: the search's empty state.
        assertTrue(texts(screen).toString(), texts(screen).contains("No recent searches"));
    }
}
