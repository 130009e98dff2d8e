/*
 * Starts the company search with the TAX_OPTIMIZER redirect and picks IBM. It then checks that the
 * search goes on to start TaxOptimizerWebAppActivity.
 */
package atws.screens.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.contracts.SecType;
import atws.activity.main.RootContainerActivity;
import atws.activity.melneno.restapiwebapp.taxlot.TaxOptimizerWebAppActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.shared.selectcontract.RedirectTarget;
import atws.shared.util.SelectContractIntents;

/** The contract search that the launchpad's tax optimizer tool starts goes on to the tax optimizer with the chosen contract. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.nav.redirect")
public class SearchRedirectTest extends StandInTest {

    @Test
    public void taxOptimizerSearchOpensTheTaxOptimizer() throws Exception {
        RootContainerActivity root = openMainScreen();
        // INDEX, BAG and FOREX form the first type array, and the second argument joins every
        // supported type, unlike the book trader search, which joins only the primary types.
        String[] types = {SecType.INDEX.toString(), SecType.BAG.toString(), SecType.FOREX.toString()};
        QueryContractActivity search = choose(SelectContractIntents.newCompanySearchIntent(root, types,
                SecType.joinTypes(SecType.getSupportedTypes()), RedirectTarget.TAX_OPTIMIZER), "IBM");
        // The redirect is read as the next activity that the search activity itself starts, not
        // one started by the main screen.
        Intent taxOptimizer = started(search);
        assertNotNull("the tax optimizer search opened nothing", taxOptimizer);
        assertEquals(TaxOptimizerWebAppActivity.class.getName(), taxOptimizer.getComponent().getClassName());
    }
}
