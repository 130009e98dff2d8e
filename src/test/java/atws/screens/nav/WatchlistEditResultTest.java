/*
 * Runs in the impact build and adds IBM, AAPL and GE to the watchlist through each contract's
 * details screen. It opens the page editor from the watchlist's edit button, deletes the IBM row
 * with a touch on its delete button, checks the undo text, and moves row 1 to the top. The
 * editor's result is handed to the paused main screen through its shadow. After a resume, the main
 * screen's watchlist must hold exactly the edited rows in their edited order. Pause and resume are
 * driven by reflection on Activity's performPause and performResume, so the main screen steps
 * through being covered and uncovered.
 */
package atws.screens.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.contract.select.ContractSelectedParcelable;
import app.contracts.ConidExchange;
import app.navigation.NavigationHub;
import app.quotes.QuoteRow;
import atws.activity.quotes.BaseQuotesFragment;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.contractdetails3.ContractDetailsActivity3;
import atws.impact.quotes.ImpactQuotesPageEditActivity;
import atws.screens.StandInTest;
import contracts.QuotePersistentItem;

/** The impact watchlist's edit button opens the page editor on its rows; a row deleted there, and one moved, are deleted and moved on the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.nav.watchlistedit", qualifiers = "w360dp-h1800dp")
public class WatchlistEditResultTest extends StandInTest {

    /**
     * Set before any test runs, so the app code that reads the property sees the impact build from
     * the start.
     */
    @BeforeClass
    public static void impactBuild() {
        System.setProperty("impactBuild", "true");
    }

    /**
     * Cleared after the class, so later test classes in the same JVM see the regular build.
     */
    @AfterClass
    public static void regularBuild() {
        System.clearProperty("impactBuild");
    }

    @Test
    public void rowsDeletedAndMovedInTheEditorAreSoOnTheMainScreen() throws Exception {
        RootContainerActivity root = openMainScreen();
        // the first login's lens settings
        started(root);
        // IBM, AAPL and GE at the stand-in (a symbol's letters as base-27 digits)
        addToWatchlist(root, "6628@SMART", "IBM");
        addToWatchlist(root, "20856@SMART", "AAPL");
        addToWatchlist(root, "194@SMART", "GE");
        // After the three adds, each of the three contracts must be on the main screen's watchlist
        // page.
        assertTrue(contracts(root).toString(), contracts(root).containsAll(List.of("6628@SMART", "20856@SMART", "194@SMART")));

        ArrayList<View> edit = new ArrayList<>();
        // The edit button is matched by its content description, the EDIT_WATCHLIST string, which
        // FIND_VIEWS_WITH_CONTENT_DESCRIPTION searches in addition to text.
        root.getWindow().getDecorView().findViewsWithText(edit, root.getString(R.string.EDIT_WATCHLIST), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertFalse("the watchlist has no edit button", edit.isEmpty());
        edit.get(0).performClick();
        Intent editIntent = started(root);
        assertNotNull("the edit button opened nothing", editIntent);
        assertEquals(ImpactQuotesPageEditActivity.class.getName(), editIntent.getComponent().getClassName());
        // The main screen is paused by hand before the editor opens, as starting the editor would
        // pause it; the matching resume comes after the result is delivered.
        ReflectionHelpers.callInstanceMethod(Activity.class, root, "performPause");
        ImpactQuotesPageEditActivity editor = open(ImpactQuotesPageEditActivity.class, editIntent);

        // The row's index in the editor's adapter is also its RecyclerView position, which is used
        // to fetch its view holder.
        int ibm = contracts(editor.adapter().getRows()).indexOf("6628@SMART");
        assertTrue(contracts(editor.adapter().getRows()).toString(), ibm >= 0);
        RecyclerView list = editor.findViewById(R.id.recyclerView);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out; the tall
        // screen qualifier keeps every row in view.
        View row = list.findViewHolderForAdapterPosition(ibm).itemView;
        // Only a single ACTION_DOWN event is dispatched instead of performClick, so the delete
        // button must act on touch down.
        row.findViewById(R.id.delete_btn).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle(1000);
        assertFalse(contracts(editor.adapter().getRows()).toString(), contracts(editor.adapter().getRows()).contains("6628@SMART"));
        // the undo bar names the row deleted
        assertTrue(texts(editor).toString(), texts(editor).contains("Contract removed from watchlist: IBM"));
        // the last row dragged to the top
        editor.adapter().onRowMoved(1, 0);
        // After the delete the rows are AAPL then GE; moving row 1 to position 0 gives GE then
        // AAPL. The rows are read before the back press, so this list is the order the editor
        // hands back.
        List<String> edited = contracts(editor.adapter().getRows());
        // Back closes the editor, which must set RESULT_OK; the idle lets the close finish before
        // the result code is read.
        editor.onBackPressed();
        idle(300);

        // the editor hands back the rows left, in their order; the main screen applies them as it resumes (onSymbolsEdited)
        ShadowActivity shadow = shadowOf(editor);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The result is delivered to root by hand through its shadow, matched to the intent root
        // started, together with the editor's code and intent.
        shadowOf(root).receiveResult(editIntent, shadow.getResultCode(), shadow.getResultIntent());
        // Activity's performResume takes a boolean and a reason string. Resuming is the step in
        // which the main screen applies the delivered rows.
        ReflectionHelpers.callInstanceMethod(Activity.class, root, "performResume", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
        idle(1000);
        // Both edits must show, and in this order: IBM gone and GE ahead of AAPL, first in the
        // editor's list and then on the main screen.
        assertEquals(List.of("194@SMART", "20856@SMART"), edited);
        assertEquals(edited, contracts(root));
    }

    /** The contracts of the main screen's watchlist page. */
    private static List<String> contracts(RootContainerActivity root) {
        // The main screen's current fragment must be the watchlist page, a BaseQuotesFragment, or
        // the cast fails.
        return contracts(((BaseQuotesFragment) root.fragment()).getCurrentAdapter().getRows());
    }

    /** The contracts of the watchlist rows. */
    private static List<String> contracts(List<?> rows) {
        List<String> contracts = new ArrayList<>();
        for (Object row : rows) {
            // The add row is not a contract and rows of other types are skipped, so the list holds
            // only conid-exchange ids in display order.
            if (row instanceof QuoteRow && !((QuoteRow) row).isAddRow()) {
                contracts.add(((QuoteRow) row).getSource().getConIdExSymbol());
            }
        }
        return contracts;
    }

    /** The contract details' "Add to watchlist" (of a contract found by its symbol), the main screen paused behind them. */
    private static void addToWatchlist(RootContainerActivity root, String conidEx, String symbol) throws Exception {
        // The contract is built from its conid-exchange and symbol only, and is passed to the
        // details screen as a parcelable extra.
        ContractSelectedParcelable contract = new ContractSelectedParcelable(new QuotePersistentItem.Builder(new ConidExchange(conidEx)).withSymbol(symbol).build());
        Intent details = new Intent(root, NavigationHub.getLaunchIntents().getContractDetailsActivity()).putExtra("atws.contractdetails.data", contract);
        // Pauses the main screen as the details screen covers it; the resume at the end of this
        // method balances it.
        ReflectionHelpers.callInstanceMethod(Activity.class, root, "performPause");
        ContractDetailsActivity3 cd = open(ContractDetailsActivity3.class, details);
        ArrayList<View> add = new ArrayList<>();
        // Matched by content description as well as text, like the edit button.
        cd.getWindow().getDecorView().findViewsWithText(add, "Add to watchlist", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertFalse("the contract details offer no Add to watchlist", add.isEmpty());
        add.get(0).performClick();
        // Gives the add two seconds to land before the details screen closes and the main screen
        // resumes.
        idle(2000);
        cd.finish();
        // Resuming with the "back" reason lets the main screen refresh its page with the new row
        // before the next add.
        ReflectionHelpers.callInstanceMethod(Activity.class, root, "performResume", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
        idle(2000);
    }
}
