package atws.screens.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.main.RootContainerActivity;
import atws.activity.scanners.ScannerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.screens.regular.Screens;
import atws.shared.persistent.AppConfig;

/** A scanner that the user keeps, from the scanners list: its results screen with the contracts that the backend found, by their symbols. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.nav.scanners", qualifiers = "w360dp-h1800dp")
public class ScannerResultsTest extends StandInTest {

    @Test
    public void scannerRowOpensItsResults() throws Exception {
        RootContainerActivity root = openMainScreen();
        // The user looked at a contract: the backend's scanners rank the contracts that it knows.
        Screens.openContractDetails(root, "6628", "STK");
        AppConfig.instance.setScanners("[{\"name\":\"Top Gainers\",\"instrument\":\"STK.US.MAJOR\",\"code\":\"TOP_PERC_GAIN\",\"filters\":{}}]");
        Screens.clickMenu(root, "Scanners");
        idle(1000);
        ListView list = root.findViewById(R.id.list);
        View row = Screens.find(list, "Top Gainers");
        assertNotNull("no scanner row in " + texts(list), row);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));

        Intent intent = started(root);
        assertNotNull("the scanner row opened nothing", intent);
        assertEquals(ScannerActivity.class.getName(), intent.getComponent().getClassName());
        ScannerActivity results = open(ScannerActivity.class, intent);
        idle(2000);
        assertTrue(texts(results).toString(), texts(results).contains("Top Gainers"));
        ListView rows = results.getListView();
        assertTrue("no results", rows.getAdapter().getCount() > 0);
        // Each row's record is subscribed: its market data name the contract, and the row shows its symbol.
        assertTrue("the row shows no symbol: " + texts(rows), texts(rows).contains("IBM"));
        // The row's last column shows the last price that its record received.
        String last = ((control.Record) ((model2.ModelItemBase) rows.getAdapter().getItem(0)).record()).lastPrice();
        assertNotNull("the row's record got no last price", last);
        assertTrue("the row shows no last price " + last + ": " + texts(rows), texts(rows).contains(last));
    }
}
