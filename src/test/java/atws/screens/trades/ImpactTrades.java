package atws.screens.trades;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.impact.transactionhistory.ImpactTransactionHistoryFragment;
import atws.screens.StandInTest;
import atws.shared.orderstrades.OrdersTradesPageType;

/** What the trades tests of the impact flavour share: the impact build, and the orders and trades page on a tab. */
abstract class ImpactTrades extends StandInTest {
    /** The account of alice at the stand-in. */
    static final String ACCOUNT = "U2903040";

    @BeforeClass
    public static void impactBuild() {
        System.setProperty("impactBuild", "true");
    }

    @AfterClass
    public static void regularBuild() {
        System.clearProperty("impactBuild");
    }

    /** The orders and trades page from the bottom navigation, on that tab. */
    static ImpactTransactionHistoryFragment openTab(RootContainerActivity root, OrdersTradesPageType tab)
            throws InterruptedException {
        BottomNavigationView nav = root.findViewById(R.id.bottomNavigation);
        for (int i = 0; i < nav.getMenu().size(); i++) {
            if ("Orders and trades".contentEquals(nav.getMenu().getItem(i).getTitle())) {
                nav.setSelectedItemId(nav.getMenu().getItem(i).getItemId());
            }
        }
        idle(500);
        ImpactTransactionHistoryFragment page = (ImpactTransactionHistoryFragment) root.fragment();
        ViewPager2 pager = page.getView().findViewById(R.id.view_pager);
        pager.setCurrentItem(tab.ordinal(), false);
        return page;
    }
}
