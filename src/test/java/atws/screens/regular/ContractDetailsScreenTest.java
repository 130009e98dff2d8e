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
import java.util.List;

import atws.activity.contractdetails4.ContractDetailsActivity4;

/** Contract details of a stock, from the intent that the app's opener builds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.regular.details", qualifiers = "w360dp-h1800dp")
public class ContractDetailsScreenTest extends StandInTest {

    @Test
    public void contractDetailsOpenWithTheirTradeButtons() throws Exception {
        Activity details = Screens.openContractDetails(openMainScreen(), "265598", "STK");
        assertEquals(ContractDetailsActivity4.class, details.getClass());
        // Its price panel and the tabs of its sections; the buy button opens order entry (OrderEntryScreenTest).
        assertTrue(texts(details).toString(), texts(details).containsAll(List.of("Bid", "Ask", "Summary", "Options")));
        assertNotNull(details.findViewById(R.id.btn_buy));
    }
}
