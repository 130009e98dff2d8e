/*
 * Checks that binding the watchlist's placeholder row asks for the clarification of a contract
 * whose row has no sec type yet. The test finds the placeholder view holder on the main screen's
 * quotes page and adds a row built from a conid alone to the current page's rows. It then rebinds
 * the placeholder at its own position and expects the clarification cache's statuses to hold an
 * entry for that contract.
 */
package atws.screens.regular;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.clarification.ClarificationCache;
import app.contracts.ConidExchange;
import atws.activity.main.RootContainerActivity;
import atws.activity.quotes.BaseRegularQuotesFragment;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import contracts.QuotePersistentItem;

/** The watchlist's placeholder row while a just-added row has no sec type yet. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.regular.watchlistclarification", qualifiers = "w360dp-h1800dp")
public class WatchlistClarificationTest extends StandInTest {

    @Test
    public void aRowWithoutSecTypeAsksTheClarificationOfItsContract() throws Exception {
        RootContainerActivity root = openMainScreen();
        BaseRegularQuotesFragment<?> page = (BaseRegularQuotesFragment<?>) root.fragment();
        BaseRegularQuotesFragment.FakeRowViewHolder placeholder = placeholder(page.getView());
        assertNotNull("the watchlist shows no placeholder row", placeholder);
        // KO, just added: its row has its contract, not its sec type yet.
        page.pageTracker().getCurrentPage().getRows().add(new QuotePersistentItem(new ConidExchange(11235)));
        // bindAt is called directly at the holder's own position, with no adapter notification, so
        // the bind runs against the rows that now include the new one.
        placeholder.bindAt(placeholder.position);
        // The expected key is the added conid with a trailing C, and the whole statuses map goes
        // into the failure message.
        assertTrue(ClarificationCache.getInstance().statuses.toString(), ClarificationCache.getInstance().statuses.containsKey("11235C"));
    }

    /**
     * Depth-first search: a view whose parent is a RecyclerView is checked for a
     * FakeRowViewHolder, otherwise its children are searched in order, the first match wins, and
     * null means none was found.
     */
    private static BaseRegularQuotesFragment.FakeRowViewHolder placeholder(View view) {
        if (view.getParent() instanceof RecyclerView && ((RecyclerView) view.getParent()).getChildViewHolder(view) instanceof BaseRegularQuotesFragment.FakeRowViewHolder) {
            return (BaseRegularQuotesFragment.FakeRowViewHolder) ((RecyclerView) view.getParent()).getChildViewHolder(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            BaseRegularQuotesFragment.FakeRowViewHolder found = placeholder(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
