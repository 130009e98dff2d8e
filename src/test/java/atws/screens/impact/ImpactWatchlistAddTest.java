/*
 * Adds a contract to the watchlist from the impact contract details and checks that the main
 * screen shows it on its return. The main screen is paused through reflection before the details
 * open and resumed with a back navigation after they finish, as when it goes to the back and
 * returns. Afterwards the empty-watchlist text must be gone and a decimal price must be shown.
 */
package atws.screens.impact;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.contract.select.ContractSelectedParcelable;
import app.contracts.ConidExchange;
import app.navigation.NavigationHub;
import atws.activity.main.RootContainerActivity;
import atws.app.TwsApp;
import atws.impact.contractdetails3.ContractDetailsActivity3;
import contracts.QuotePersistentItem;

/** The impact contract details' "Add to watchlist": the contract then shows in the main screen's watchlist. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.impact.quotes")
public class ImpactWatchlistAddTest extends ImpactScreens {
    @Test
    public void addedContractShowsInTheWatchlist() throws Exception {
        RootContainerActivity root = openMainScreen();
        assertTrue(texts(root).toString(), texts(root).contains("No stocks in this watchlist yet"));
        // 6628 is IBM at the stand-in
        ContractSelectedParcelable contract = new ContractSelectedParcelable(new QuotePersistentItem(new ConidExchange("6628@SMART")));
        Intent details = new Intent(root, NavigationHub.getLaunchIntents().getContractDetailsActivity()).putExtra("atws.contractdetails.data", contract);
        // performPause is not public API, so ReflectionHelpers calls it on Activity; it puts the
        // main screen in its paused state before the details screen opens over it.
        ReflectionHelpers.callInstanceMethod(Activity.class, root, "performPause");
        ContractDetailsActivity3 cd = open(ContractDetailsActivity3.class, details);
        java.util.ArrayList<View> add = new java.util.ArrayList<>();
        // The button is found by its content description rather than its id; findViewsWithText
        // matches substrings without regard to case, and the first match is clicked.
        cd.getWindow().getDecorView().findViewsWithText(add, "Add to watchlist", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertTrue("the contract details offer no Add to watchlist", !add.isEmpty());
        add.get(0).performClick();
        idle(2000);
        // The confirmation must be on the details screen after the two-second wait for the
        // Backend.
        assertTrue(texts(cd).toString(), texts(cd).contains("Added to watchlist"));
        cd.finish();
        // the main screen comes back to the front
        ReflectionHelpers.callInstanceMethod(Activity.class, root, "performResume", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
        idle(2000);
        // the watchlist shows the contract's row (its price) in place of the empty row
        assertFalse(texts(root).toString(), texts(root).contains("No stocks in this watchlist yet"));
        // The pattern needs digits, a dot and more digits, so "189.50" passes while a whole number
        // such as "12" or a text with a thousands comma does not.
        assertTrue(texts(root).toString(), texts(root).stream().anyMatch(text -> text.matches("[0-9]+[.][0-9]+")));
    }
}
