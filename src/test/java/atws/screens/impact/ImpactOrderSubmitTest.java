package atws.screens.impact;

import static org.junit.Assert.assertFalse;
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
import atws.impact.orders.ImpactOrderEditActivity;
import atws.impact.orders.ImpactOrderEditSubscription;
import contracts.QuotePersistentItem;

/**
 * An impact order in transmission: the screen reports the submit (and closes) on the order's answer, not when the order
 * goes out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.impact.ordersubmit", qualifiers = "w360dp-h1800dp")
public class ImpactOrderSubmitTest extends ImpactScreens {
    @Test
    public void submitIsReportedOnTheAnswer() throws Exception {
        RootContainerActivity root = openMainScreen();
        started(root);
        ContractSelectedParcelable contract = new ContractSelectedParcelable(new QuotePersistentItem(new ConidExchange("265598@SMART")));
        Intent details = new Intent(root, NavigationHub.getLaunchIntents().getContractDetailsActivity()).putExtra("atws.contractdetails.data", contract);
        ContractDetailsActivity3 cd = open(ContractDetailsActivity3.class, details);
        cd.findViewById(R.id.btn_buy).performClick();
        ImpactOrderEditActivity entry = open(ImpactOrderEditActivity.class, started(cd));
        idle(1000);
        // the screen's transmit (transmitOrder, then transmitOrderInternal as the order goes out)
        ImpactOrderEditSubscription subscription = entry.getSubscription();
        subscription.setTransmitting(true);
        subscription.onTransmitStarted();
        idle(1000);
        assertTrue("not submitting while the order is out", subscription.isSubmitting());
        assertFalse("the submit was reported before the order's answer", entry.isFinishing());
        // the order's answer, as its callback hands it on (OrderSubmitCallback.onPlainMessage)
        subscription.sendOrder(7L, null, null);
        idle(1000);
        assertTrue("the answer did not complete the submit", entry.isFinishing());
    }
}
