package atws.screens.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.screens.regular.Screens;

/** Contract details 4's header: the contract's name, company and prices from its record's market data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.details.header", qualifiers = "w360dp-h1800dp")
public class ContractDetails4HeaderTest extends StandInTest {

    @Test
    public void headerShowsTheRecordsNameAndPrices() throws Exception {
        // 265598 is the stand-in's stock MMHZ (its symbol's letters as digits), quoted a cent around its last price
        Activity details = Screens.openContractDetails(openMainScreen(), "265598", "STK");
        idle(1000);
        assertTrue(text(details, R.id.descriptionHeader), text(details, R.id.descriptionHeader).contains("MMHZ"));
        assertEquals("MMHZ Common Stock", text(details, R.id.companyNameHeader));
        double bid = Double.parseDouble(text(details, R.id.bidPriceBody));
        double ask = Double.parseDouble(text(details, R.id.askPriceBody));
        assertEquals(0.02, ask - bid, 0.001);
        String last = text(details, R.id.priceBody);
        double price = Double.parseDouble(last.substring(last.lastIndexOf(' ') + 1));
        assertEquals(last, bid + 0.01, price, 0.001);
        // the change from the close, which the stand-in puts at 10 + the id's rest by 990: 288
        assertEquals(price - 288, Double.parseDouble(text(details, R.id.priceChangeBody)), 0.011);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
