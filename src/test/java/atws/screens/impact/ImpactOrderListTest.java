package atws.screens.impact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import atws.activity.main.RootContainerActivity;
import atws.app.R;
import app.jaltavio.table.OrderRow;
import atws.app.TwsApp;
import atws.impact.orders.ImpactOrderEditActivity;
import atws.impact.transactionhistory.ImpactOrdersFragment;
import atws.impact.transactionhistory.ImpactTransactionHistoryFragment;

/**
 * The impact order placed from the order entry shows in the orders tab of the orders and trades page (from the bottom
 * navigation): one row, its side and quantity, for the contract of the entry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.impact.orderlist", qualifiers = "w360dp-h1800dp")
public class ImpactOrderListTest extends ImpactScreens {
    @Test
    public void thePlacedOrderShowsInTheOrdersTab() throws Exception {
        RootContainerActivity root = openMainScreen();
        started(root);
        ImpactOrderEditActivity entry = ImpactOrderSubmitTest.buy(root, "7");
        for (int i = 0; i < 50 && !entry.isFinishing(); i++) {
            idle(100);
        }
        BottomNavigationView nav = root.findViewById(R.id.bottomNavigation);
        for (int i = 0; i < nav.getMenu().size(); i++) {
            if ("Orders and trades".contentEquals(nav.getMenu().getItem(i).getTitle())) {
                nav.setSelectedItemId(nav.getMenu().getItem(i).getItemId());
            }
        }
        idle(2000);
        ImpactTransactionHistoryFragment page = (ImpactTransactionHistoryFragment) root.fragment();
        ListView list = null;
        for (Fragment child : page.getChildFragmentManager().getFragments()) {
            if (child instanceof ImpactOrdersFragment) {
                list = child.getView().findViewById(R.id.live_orders_list);
            }
        }
        assertNotNull("the orders tab shows no list", list);
        assertEquals(texts(page.getView()).toString(), 1, list.getCount());
        List<String> row = texts(list.getChildAt(0));
        assertTrue(row.toString(), String.join(" ", row).contains("Buy 7"));
        // The stand-in's book holds the order for the contract that the entry was opened for.
        assertEquals(265598, ((OrderRow) list.getItemAtPosition(0)).getConidExchange().conid());
    }
}
