/*
 * Opens stock contract details through Screens.openContractDetails and checks the activity class,
 * its price and section labels and its buy button. It then opens the quote information sheet and
 * drives the sheet's fragment down to CREATED and back to RESUMED. After idling it checks that the
 * sheet's subscription flow holds a different QuoteInfoModel object, which shows that the
 * restarted sheet receives data again.
 */
package atws.screens.regular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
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
import java.util.List;

import atws.activity.contractdetails4.ContractDetailsActivity4;
import atws.activity.contractdetails.quoteinfopermission.QuoteInfoPermissionBottomSheetDialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import quoteinfo.QuoteInfoModel;

/** Contract details of a stock, from the intent that the app's opener builds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.regular.details", qualifiers = "w360dp-h1800dp")
public class ContractDetailsScreenTest extends StandInTest {

    @Test
    public void contractDetailsOpenWithTheirTradeButtons() throws Exception {
        Activity details = Screens.openContractDetails(openMainScreen(), "265598", "STK");
        // Compares the exact class, so a subclass of the expected activity would fail.
        assertEquals(ContractDetailsActivity4.class, details.getClass());
        // Its price panel and the tabs of its sections; the buy button opens order entry (OrderEntryScreenTest).
        assertTrue(texts(details).toString(), texts(details).containsAll(List.of("Bid", "Ask", "Summary", "Options")));
        assertNotNull(details.findViewById(R.id.btn_buy));
        // The quote information sheet, stopped and started again, follows its record again: its market data rebuild it
        details.findViewById(R.id.quote_info_and_permission_bar_holder).performClick();
        idle(500);
        FragmentManager fragments = ((ContractDetailsActivity4) details).getSupportFragmentManager();
        QuoteInfoPermissionBottomSheetDialogFragment sheet = (QuoteInfoPermissionBottomSheetDialogFragment)
                fragments.findFragmentByTag(QuoteInfoPermissionBottomSheetDialogFragment.TAG);
        // setMaxLifecycle with commitNow moves the fragment at once: CREATED stops it and RESUMED
        // starts it again, both before the flow is read.
        fragments.beginTransaction().setMaxLifecycle(sheet, Lifecycle.State.CREATED).commitNow();
        fragments.beginTransaction().setMaxLifecycle(sheet, Lifecycle.State.RESUMED).commitNow();
        // Captured right after resuming, before the idle lets newly arriving data replace it.
        QuoteInfoModel shown = sheet.getSubscription().quoteInfoFlow().getValue();
        idle(1500);
        // assertNotSame compares references, so a newly built model passes even if it is equal in
        // value, and the very same object fails.
        assertNotSame(shown, sheet.getSubscription().quoteInfoFlow().getValue());
    }
}
