/*
 * Opens the impact contract details for 265598@SMART from the main screen. It then uses the
 * disclosures footer and the dividend history button in turn, checking that each one starts an
 * intent and that the opened screen has a view. open and started come from ImpactScreens. Because
 * started yields the next intent an activity started, the main screen's first-login lens settings
 * intent is read off first, so it cannot be mistaken for one of the details screen's intents.
 */
package atws.screens.impact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.contract.select.ContractSelectedParcelable;
import app.contracts.ConidExchange;
import app.navigation.NavigationHub;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.contractdetails3.ContractDetailsActivity3;
import atws.impact.dividends.DividendsActivity;
import atws.impact.legal.ImpactLegalActivity;
import contracts.QuotePersistentItem;
import dividends.DividendsSubscription;

/** The pages that the impact contract details open: the legal disclosures of its footer and the dividend history. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.impact.legal")
public class ImpactContractPagesTest extends ImpactScreens {
    @Test
    public void disclosuresAndDividends() throws Exception {
        RootContainerActivity root = openMainScreen();
        // the first login's lens settings (ImpactLensSettingsTest)
        started(root);
        ContractSelectedParcelable contract = new ContractSelectedParcelable(new QuotePersistentItem(new ConidExchange("265598@SMART")));
        // The target class comes from NavigationHub's launch intents rather than being named here,
        // so the test uses whatever details screen the build registers; open then requires that
        // screen to be ContractDetailsActivity3.
        Intent details = new Intent(root, NavigationHub.getLaunchIntents().getContractDetailsActivity()).putExtra("atws.contractdetails.data", contract);
        ContractDetailsActivity3 cd = open(ContractDetailsActivity3.class, details);

        cd.findViewById(R.id.disclosures).performClick();
        // This is read right after the click, so the intent is the one the footer started and not
        // an earlier one.
        Intent disclosures = started(cd);
        assertNotNull("the disclosures opened nothing", disclosures);
        assertEquals(ImpactLegalActivity.class.getName(), disclosures.getComponent().getClassName());
        ImpactLegalActivity legal = open(ImpactLegalActivity.class, disclosures);
        assertFalse(legal.isFinishing());
        assertNotNull("the disclosures show no page", legal.fragment().getView());

        cd.findViewById(R.id.dividend_history).performClick();
        // The dividend history is clicked on the same details activity, so the next intent it
        // started must come from this button.
        Intent dividends = started(cd);
        assertNotNull("the dividend history opened nothing", dividends);
        DividendsActivity history = open(DividendsActivity.class, dividends);
        assertNotNull("the dividend history shows nothing", history.fragment().getView());
        // it asks for the dividends of the contract
        assertTrue(history.fragment().getSubscription() instanceof DividendsSubscription);
    }
}
