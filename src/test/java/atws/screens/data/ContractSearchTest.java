/*
 * Opens the watchlist's contract search from the main screen's fragment, types "IBM" into the
 * search's editor, and sends the search action as the keyboard would. After waiting, it requires
 * the stock's full name, "IBM Common Stock", to be one of the texts on the search screen.
 */
package atws.screens.data;

import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.main.RootContainerActivity;
import atws.activity.quotes.BaseQuotesFragment;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.TwsApp;
import atws.screens.StandInTest;

/** The watchlist's contract search asks the backend ("CS") and lists the stock of the symbol typed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.data.search", qualifiers = "w360dp-h1800dp")
public class ContractSearchTest extends StandInTest {

    @Test
    public void searchListsTheStockOfTheSymbolTyped() throws Exception {
        RootContainerActivity root = openMainScreen();
        ((BaseQuotesFragment) root.fragment()).onAddQuote();
        QueryContractActivity search = open(QueryContractActivity.class, started(root));
        // Both the text and the search action go through the same editor, so the search runs on
        // exactly what was typed.
        search.editor().setText("IBM");
        search.editor().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(2000);
        assertTrue(texts(search).toString(), texts(search).contains("IBM Common Stock"));
    }
}
