/*
 * Opens the contract details for 265598@SMART through the registry's intent and checks the buy
 * button and the chart's period tabs. It then finds the orders section among the child fragments
 * of the first top-level fragment. By capping that fragment's lifecycle, it checks that the orders
 * table model refreshes only while the fragment is resumed. This test reads no started intents, so
 * unlike the sibling tests it does not drain the first login's lens settings intent.
 */
package atws.screens.impact;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.contract.select.ContractSelectedParcelable;
import app.contracts.ConidExchange;
import app.jaltavio.table.OrdersTableModel;
import app.navigation.NavigationHub;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.contractdetails3.ContractDetailsActivity3;
import atws.impact.contractdetails3.sections.ContractDetails3OrdersFragment;
import contracts.QuotePersistentItem;

/** The impact flavour's contract details of a contract, as the registry's contract details screen, with its chart and its orders section. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.impact.orders")
public class ImpactContractTest extends ImpactScreens {
    @Test
    public void contractDetailsOfAContract() throws Exception {
        RootContainerActivity root = openMainScreen();
        ContractSelectedParcelable contract = new ContractSelectedParcelable(new QuotePersistentItem(new ConidExchange("265598@SMART")));
        Intent details = new Intent(root, NavigationHub.getLaunchIntents().getContractDetailsActivity()).putExtra("atws.contractdetails.data", contract);
        ContractDetailsActivity3 cd = open(ContractDetailsActivity3.class, details);
        assertNotNull("the contract details show no buy button", cd.findViewById(R.id.btn_buy));
        // the chart subscribed: its data came, and its toolbar offers the chart's periods
        TabLayout periods = cd.findViewById(R.id.chartToolbarTabs);
        // A tab count above zero is the sign that the chart's data arrived and filled its toolbar.
        assertTrue("the chart shows no periods", periods.getTabCount() > 0);
        // its orders section stops its orders while paused and asks for them again when it resumes
        Fragment orders = cd.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ContractDetails3OrdersFragment).findFirst().get();
        OrdersTableModel model = ((ContractDetails3OrdersFragment) orders).getSubscription().ordersTableModel;
        // commitNow applies the STARTED cap synchronously, pausing the fragment at once, so the
        // refreshing flag can be asserted on the very next line.
        orders.getParentFragmentManager().beginTransaction().setMaxLifecycle(orders, Lifecycle.State.STARTED).commitNow();
        assertFalse(model.isRefreshing());
        // Lifting the cap back to RESUMED resumes the fragment, which should ask for its orders
        // again.
        orders.getParentFragmentManager().beginTransaction().setMaxLifecycle(orders, Lifecycle.State.RESUMED).commitNow();
        assertTrue(model.isRefreshing());
    }
}
