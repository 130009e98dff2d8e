/*
 * Opens three impact screens in turn from the main screen of the impact build that ImpactScreens
 * sets up. Each is checked by one text it shows: the search's most-active section, a currency code
 * in the converter and the share action of the friend referral. The screens are opened one after
 * another, with none closed before the next opens.
 */
package atws.screens.impact;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.bridge.AppActivityRegistry;
import atws.activity.main.RootContainerActivity;
import atws.app.TwsApp;
import atws.impact.converter.ImpactCurrencyConverterActivity;
import atws.impact.friendreferral.ImpactFriendReferralActivity;
import atws.impact.search.ImpactQueryContractActivity;
import atws.shared.util.SearchLauncher;

/** The impact flavour's search, currency converter and friend referral. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.impact.search")
public class ImpactToolsTest extends ImpactScreens {

    @Test
    public void searchConverterAndFriendReferral() throws Exception {
        RootContainerActivity root = openMainScreen();
        ImpactQueryContractActivity search = open(ImpactQueryContractActivity.class, SearchLauncher.createBaseIntent(root));
        // texts gives a list of whole strings, so contains needs a text exactly equal to "Most
        // active", not one holding it; the same holds for "CAD" and "Share" below.
        assertTrue(texts(search).toString(), texts(search).contains("Most active"));

        // as the conversion options of a balance open it
        Intent convert = new Intent(root, AppActivityRegistry.screenClass("impactCurrencyConverter"));
        // The intent names the class that the registry returns for its name, so the registry's
        // entry and the class passed to open must be the same.
        ImpactCurrencyConverterActivity converter = open(ImpactCurrencyConverterActivity.class, convert);
        // the currencies that the backend converts between
        assertTrue(texts(converter).toString(), texts(converter).contains("CAD"));

        // The referral screen builds its own start intent, with the main screen as its context.
        ImpactFriendReferralActivity referral = open(ImpactFriendReferralActivity.class, ImpactFriendReferralActivity.createStartIntent(root));
        assertTrue(texts(referral).toString(), texts(referral).contains("Share"));
    }
}
