package atws.screens.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.launcher.LauncherActivityTest;
import atws.activity.orders.ChartPriceSelectFragment;
import atws.activity.orders.OrderEditActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.chart.ChartTraderLinePriceType;
import atws.screens.StandInTest;
import backendstub.Backend;

import android.view.View;

import java.util.Map;

/**
 * A user allowed the split layout and market data subscriptions (gail, SPLIT_LAYOUT and AVAILABLE, which shows the
 * chart's view): the order entry's chart trader pane holds the chart's price
 * selection (ChartPriceSelectFragment), with its chart, which the order entry found and shares its order subscription
 * with (setupChartTrader): the chart's subscription is the order's. The chart trader shows for the limit order, and a
 * price picked on the chart (ChartTraderCallback.setPrice) becomes the order's limit price.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.orders.chartprice", qualifiers = "w360dp-h1800dp")
public class ChartPriceSelectTest {
    @BeforeClass
    public static void startBackendWithSplitLayout() throws Exception {
        StandInTest.serve(new Backend(0, Map.of("gail", "pass246")).allow("gail", "SPLIT_LAYOUT", "AVAILABLE"));
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        StandInTest.stopBackend();
    }

    @Test
    public void theOrderEntryHoldsTheChartPriceSelection() throws Exception {
        OrderEditActivity order = OrderScreens.openBuy(LauncherActivityTest.openMainScreen("gail", "pass246"), "265598");
        StandInTest.idle(2000);
        ChartPriceSelectFragment<?> chart = (ChartPriceSelectFragment<?>) order.getSupportFragmentManager()
                .findFragmentById(R.id.chart_price_select_fragment);
        assertNotNull(chart);
        assertNotNull(chart.getView().findViewById(R.id.full_screen_chart));
        assertSame(chart.getSubscription(), order.fragment().getSubscription().getOrderSubscription());
        // The limit order's chart trader shows (onOeChange), and a price picked on the chart reaches the order's limit.
        assertEquals(View.VISIBLE, order.findViewById(R.id.sliding_right).getVisibility());
        assertTrue(chart.getView().findViewById(R.id.full_screen_chart).getHeight() > 0);
        order.fragment().setPrice(ChartTraderLinePriceType.limit, 123.45);
        assertEquals(123.45, order.fragment().dataHolder().limitPrice(), 0.0);
    }
}
