/*
 * Opens the contract details screen through ContractDetailsOpener for contract 265598 as STK and
 * checks that the intent names ContractDetailsActivity2. The test then asserts that the screen's
 * texts include the security type and two section titles, and that the watchlist button adds the
 * watchlists sheet to the activity's fragments.
 */
package atws.screens.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import app.contracts.ContractDetailsOpener;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.app.R;
import atws.app.TwsApp;
import atws.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment;
import atws.screens.StandInTest;

/**
 * The contract details screen that the app's opener names (ContractDetailsActivity2): its sections, and its
 * add-to-watchlist row that opens the watchlists sheet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.details.legacy", qualifiers = "w360dp-h1800dp")
public class LegacyContractDetailsTest extends StandInTest {

    @Test
    public void legacyContractDetailsShowTheContract() throws Exception {
        Activity main = openMainScreen();
        Intent intent = new ContractDetailsOpener().createDetailsIntent(main, "265598", "STK");
        assertEquals(ContractDetailsActivity2.class.getName(), intent.getComponent().getClassName());
        ContractDetailsActivity2 details = open(ContractDetailsActivity2.class, intent);
        // One second of idling lets the sections fill in before their texts are collected.
        idle(1000);
        List<String> texts = texts(details);
        // containsAll checks only presence, not order; the full text list goes into the failure
        // message.
        assertTrue(texts.toString(), texts.containsAll(List.of("STK", "Market Data", "Position")));
        // The add-to-watchlist row hands the contract to the watchlists sheet.
        details.findViewById(R.id.watchlist_button).performClick();
        idle(500);
        // Only the activity's own fragment list is searched, and any fragment of the sheet's type
        // counts.
        assertTrue(details.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof AddToWatchlistsBottomSheetDialogFragment));
    }
}
