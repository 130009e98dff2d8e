/*
 * Checks the empty state of the recurring investments tab inside the orders and trades page. The
 * test builds the nav menu's items to get the intent for orders and trades and opens a second root
 * activity from it. It moves that page's ViewPager2 to the recurring tab and idles. It then checks
 * the tab fragment's views: the placeholder is shown, the transactions list is gone and the
 * learn-more text is present.
 */
package atws.screens.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.jaltavio.OrdersTradesFragment;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.NavMenuConfigProvider;
import atws.activity.recurringinvesttment.TwsRecurringInvestmentFragment;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.shared.orderstrades.OrdersTradesPageType;

/**
 * The orders and trades page's recurring tab: the recurring investments of the account; alice has none, so it shows
 * its placeholder with the learn-more link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.pages.recurring", qualifiers = "w360dp-h1800dp")
public class RecurringInvestmentTest extends StandInTest {

    @Test
    public void recurringTabShowsThePlaceholderOfNoInvestments() throws Exception {
        RootContainerActivity main = openMainScreen();
        // The page is opened from the menu item's intent under the key ORDERS_TRADES rather than
        // by a click; a missing key makes get return null and the test throws here instead of
        // failing an assertion.
        RootContainerActivity root = open(RootContainerActivity.class,
                NavMenuConfigProvider.INSTANCE.buildItemsMap(main, false).get("ORDERS_TRADES").getIntent());
        OrdersTradesFragment page = (OrdersTradesFragment) root.fragment();
        ViewPager2 pager = page.getView().findViewById(R.id.viewpager);
        // The false second argument switches tabs without smooth scrolling, so no scroll animation
        // has to finish before the tab's fragment is set up.
        pager.setCurrentItem(OrdersTradesPageType.RECURRING.position(false), false);
        // Lets queued work run so the tab's fragment is created and shows its content before its
        // views are read.
        idle(2000);

        TwsRecurringInvestmentFragment recurring = page.recurringFragment();
        View view = recurring.getView();
        assertNotNull("the recurring tab shows nothing", view);
        // The two containers are alternatives: with no investments the placeholder must be VISIBLE
        // and the transactions container GONE.
        assertEquals(View.VISIBLE, view.findViewById(R.id.placeholder_container).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.transactions_container).getVisibility());
        assertTrue(texts(view).toString(), texts(view).contains(root.getString(R.string.LEARN_MORE_TITLE_CASE)));
    }
}
