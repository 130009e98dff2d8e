/*
 * Opens contract details for conid 6628 so that its record exists, then builds the options view
 * intent from that record in regular mode. It checks that the intent targets WebAppComboActivity
 * and that this activity stays open once created.
 */
package atws.screens.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.navigation.NavigationHub;
import atws.activity.combo.webapp.WebAppComboActivity;
import atws.activity.main.RootContainerActivity;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.screens.regular.Screens;
import atws.shared.options.OptionsUtils;
import control.ConnectionController;
import control.Record;

/** The option chain of a contract, from the intent that the app builds for it (the post-trade page's and the options wizard's options action). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.nav.optionchain")
public class OptionChainIntentTest extends StandInTest {

    @Test
    public void optionsViewIntentOpensTheOptionChain() throws Exception {
        RootContainerActivity main = openMainScreen();
        // Opening the details first makes the record for 6628 available, and getRecord is read
        // only after that.
        Screens.openContractDetails(main, "6628", "STK");
        Record record = ConnectionController.getInstance().getRecord("6628");
        // The intent comes from the app's own builder rather than being written by hand, so the
        // test follows that builder's choice of target.
        Intent intent = NavigationHub.getAccountInfo().createOptionsViewIntent(main, OptionsUtils.OptionsParams.prepareParamsRegularMode(record, true));
        assertEquals(WebAppComboActivity.class.getName(), intent.getComponent().getClassName());
        Activity chain = open(WebAppComboActivity.class, intent);
        assertFalse("the option chain closed", chain.isFinishing());
    }
}
