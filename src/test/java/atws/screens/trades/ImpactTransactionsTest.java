package atws.screens.trades;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.transactionhistory.ImpactTransactionHistoryFragment;
import atws.shared.orderstrades.OrdersTradesPageType;
import navigation2.AssoAuthenticator;

/**
 * The transactions tab of the impact flavour's orders and trades page signs on once for its web page: the sign-on's
 * answer (the stand-in gives no session token) settles it, and the tab asks to log in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.activity.jaltavio", qualifiers = "w360dp-h1800dp")
public class ImpactTransactionsTest extends ImpactTrades {

    @Test
    public void theTransactionsTabSignsOnOnce() throws Exception {
        RootContainerActivity root = openMainScreen();
        // the first login's lens settings
        started(root);
        ImpactTransactionHistoryFragment page = openTab(root, OrdersTradesPageType.TRANSACTIONS);
        idle(3000);
        AssoAuthenticator.AuthDialog sso = AssoAuthenticator.AuthDialog.instance;
        assertNotNull("the transactions tab asked for no sign-on", sso);
        assertFalse("the sign-on is still running", sso.isOpen());
        List<String> shown = texts(page.getView());
        assertTrue(shown.toString(), shown.contains(root.getString(R.string.IMPACT_LOG_IN_TO_VIEW_TRANSFERS)));
    }
}
