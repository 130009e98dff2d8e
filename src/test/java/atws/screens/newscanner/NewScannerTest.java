/*
 * Drives the scanner add flow end to end under Robolectric. It opens the scanners page from the
 * main screen, clicks its add button, and walks the chain of pickers (instrument, scanner type,
 * new scanner), opening each one from the intent its predecessor started. Robolectric does not
 * deliver activity results on its own, so the test hands each picker's result code and intent back
 * up the chain by hand, innermost first. It then checks that the root starts a results screen
 * whose list shows IBM, and that the scanners list keeps the new scanner.
 */
package atws.screens.newscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.main.RootContainerActivity;
import atws.activity.scanners.NewScannerActivity;
import atws.activity.scanners.ScannerActivity;
import atws.activity.scanners.SelectInstrumentActivity;
import atws.activity.scanners.SelectScannerTypeActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.screens.regular.Screens;

/**
 * The scanners list's add button, once the backend's instruments came: an instrument, its scanner type, the new scanner's
 * add; the list keeps the scanner and opens its results, the contracts that the backend found.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.newscanner.add", qualifiers = "w360dp-h1800dp")
public class NewScannerTest extends StandInTest {

    @Test
    public void addButtonBuildsAScannerThatListsContracts() throws Exception {
        RootContainerActivity root = openMainScreen();
        Screens.openContractDetails(root, "6628", "STK");
        Screens.clickMenu(root, "Scanners");
        // Gives the scanners page time to fill its list before the add button is looked up beside
        // it.
        idle(1000);
        ((View) root.findViewById(R.id.list).getParent()).findViewById(R.id.add_button).performClick();
        // started returns the intent that the screen started, or null if it started none, hence
        // the assertion.
        Intent pickInstrument = started(root);
        assertNotNull("the add button opened nothing", pickInstrument);
        SelectInstrumentActivity instruments = open(SelectInstrumentActivity.class, pickInstrument);
        Intent pickType = click(instruments, "Stocks (SMART)");
        SelectScannerTypeActivity types = open(SelectScannerTypeActivity.class, pickType);
        Intent newScanner = click(types, "Top % Gainers");
        NewScannerActivity added = open(NewScannerActivity.class, newScanner);
        // The assertion message carries every text on the screen, so a failure shows what the
        // screen held.
        assertTrue(texts(added).toString(), texts(added).contains("Stocks (SMART) / Top % Gainers"));
        added.findViewById(R.id.add_button).performClick();

        // Each picker hands the result back to the screen that opened it.
        shadowOf(types).receiveResult(newScanner, shadowOf(added).getResultCode(), shadowOf(added).getResultIntent());
        // Results go innermost first: the type picker must receive the new scanner's result before
        // it has a result of its own to pass to the instrument picker.
        shadowOf(instruments).receiveResult(pickType, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
        // Confirms success reached the instrument picker before the root is told, so a break in
        // the chain fails here rather than at the root.
        assertEquals(Activity.RESULT_OK, shadowOf(instruments).getResultCode());
        shadowOf(root).receiveResult(pickInstrument, shadowOf(instruments).getResultCode(), shadowOf(instruments).getResultIntent());

        Intent opened = started(root);
        assertNotNull("the new scanner opened no results", opened);
        ScannerActivity results = open(ScannerActivity.class, opened);
        // Lets the backend's scanner answer arrive before the rows are counted.
        idle(2000);
        assertTrue("no results", results.getListView().getAdapter().getCount() > 0);
        assertTrue("the results show no symbol: " + texts(results.getListView()), texts(results.getListView()).contains("IBM"));
        // Lets the scanners list refresh with the added scanner.
        idle(500);
        assertNotNull("the list lacks the new scanner", Screens.find(root.findViewById(R.id.list), "Stocks (SMART) / Top % Gainers"));
    }

    /**
     * Finds the row by its text, derives its adapter position from the view, and clicks it with
     * that position and item id so the list's item listener runs as it would on a tap; fails if
     * the row is missing or the tap started nothing.
     */
    private static Intent click(Activity picker, String text) throws InterruptedException {
        ListView list = picker.findViewById(R.id.list);
        View row = Screens.find(list, text);
        assertNotNull("no row " + text + " in " + texts(list), row);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Intent next = started(picker);
        assertNotNull(text + " opened nothing", next);
        return next;
    }
}
