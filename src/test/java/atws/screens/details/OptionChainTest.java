package atws.screens.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.stream.Collectors;

import app.combo.ui.OptionChainPage;
import app.contracts.ContractDetailsOpener;
import atws.activity.combo.OptionChainActivity;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.shared.activity.combo.OptionChainRow;

/**
 * The native option chain from contract details 2's options action: the stand-in's expiries, the strikes of the first
 * expiry around the stock's price, and the quotes of the options in view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.details.nativechain", qualifiers = "w360dp-h1800dp")
public class OptionChainTest extends StandInTest {

    @Test
    public void optionChainShowsTheStrikes() throws Exception {
        Activity main = openMainScreen();
        Intent intent = new ContractDetailsOpener().createDetailsIntent(main, "265598", "STK");
        ContractDetailsActivity2 details = open(ContractDetailsActivity2.class, intent);
        idle(1000);
        details.openOptionsChainScreen();
        Intent chainIntent = started(details);
        assertEquals(OptionChainActivity.class.getName(), chainIntent.getComponent().getClassName());
        OptionChainActivity chain = open(OptionChainActivity.class, chainIntent);
        idle(2000);
        List<String> texts = texts(chain);
        // the first expiry's page, its strikes in the middle column
        assertTrue(texts.toString(), texts.get(0).matches("\\d{8}"));
        OptionChainPage page = chain.pageTracker().getCurrentPage();
        assertEquals(texts.get(0), page.getExpiry());
        List<String> strikes = page.getRows().stream().map(OptionChainRow::getStrike).collect(Collectors.toList());
        assertTrue(strikes.toString(), strikes.size() >= 10 && texts.containsAll(strikes));
        // the options at the money came with their quotes: a call's delta between 0 and 1, a put's below 0
        OptionChainRow atm = page.findRow(page.getSelectedStrike());
        assertNotNull(strikes + " " + page.getSelectedStrike(), atm);
        assertNotNull(atm.toString(), atm.getLastPrice(true));
        assertTrue(atm.toString(), atm.getDelta(true) > 0 && atm.getDelta(true) < 1 && atm.getDelta(false) < 0);
    }
}
