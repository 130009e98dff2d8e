/*
 * Moves the impact main screen to the orders and trades page through the bottom navigation and
 * checks the page's tab count and the title of its recurring tab. It then switches the pager to
 * that tab and looks for the recurring investments fragment among the page's child fragments. As
 * the account has no recurring investments, the placeholder container must be visible and show the
 * learn-more text.
 */
package atws.screens.impact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.main.RootContainerActivity;
import atws.activity.recurringinvesttment.ImpactRecurringInvestmentFragment;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.transactionhistory.ImpactTransactionHistoryFragment;
import atws.shared.orderstrades.OrdersTradesPageType;

/**
 * The impact flavour's orders and trades page, its transaction history, from the bottom navigation: its tabs, and the
 * recurring tab with the account's recurring investments (alice has none: the placeholder with the learn-more link).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.impact.transactionhistory", qualifiers = "w360dp-h1800dp")
public class ImpactTransactionHistoryTest extends ImpactScreens {

    @Test
    public void ordersAndTradesShowTheRecurringInvestments() throws Exception {
        RootContainerActivity root = openMainScreen();
        // the first login's lens settings (ImpactLensSettingsTest)
        started(root);
        BottomNavigationView nav = root.findViewById(R.id.bottomNavigation);
        // The item is matched by its shown title, so the test relies on the English string;
        // setSelectedItemId then runs the navigation's item-selected listener, as a tap would.
        for (int i = 0; i < nav.getMenu().size(); i++) {
            if ("Orders and trades".contentEquals(nav.getMenu().getItem(i).getTitle())) {
                nav.setSelectedItemId(nav.getMenu().getItem(i).getItemId());
            }
        }
        idle(500);
        // The cast throws a ClassCastException if the selection has not switched the root's
        // fragment within the half-second idle.
        ImpactTransactionHistoryFragment page = (ImpactTransactionHistoryFragment) root.fragment();
        TabLayout tabs = page.getView().findViewById(R.id.tabs);
        // The count and the tab positions both come from OrdersTradesPageType, so the recurring
        // tab's index is its enum ordinal; reordering the enum moves the tab that the test reads.
        assertEquals(OrdersTradesPageType.pagesQty(), tabs.getTabCount());
        assertEquals("Recurring", String.valueOf(tabs.getTabAt(OrdersTradesPageType.RECURRING.ordinal()).getText()));

        ViewPager2 pager = page.getView().findViewById(R.id.view_pager);
        // false turns off the smooth scroll, so the page changes at once instead of animating.
        pager.setCurrentItem(OrdersTradesPageType.RECURRING.ordinal(), false);
        idle(2000);
        View recurring = null;
        // The pager's pages are child fragments of the transaction history fragment; if more than
        // one recurring fragment is present, the view of the last one found is kept.
        for (Fragment child : page.getChildFragmentManager().getFragments()) {
            if (child instanceof ImpactRecurringInvestmentFragment) {
                recurring = child.getView();
            }
        }
        assertNotNull("the recurring tab shows nothing", recurring);
        assertEquals(View.VISIBLE, recurring.findViewById(R.id.placeholder_container).getVisibility());
        // The link text is read from the string resource, so the check keeps up with a changed
        // wording.
        assertTrue(texts(recurring).toString(), texts(recurring).contains(root.getString(R.string.LEARN_MORE_TITLE_CASE)));
    }
}
