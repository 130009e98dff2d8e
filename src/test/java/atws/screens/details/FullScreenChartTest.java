/*
 * Verifies the path from contract details to the full-screen chart, and that the chart receives
 * bars and paints them. The test opens details for contract 265598 as STK and locates the chart
 * section with the recursive find. It clicks the section's chart view, launches the activity that
 * click started, and waits. It then inspects the chart's ChartSubscription: its record, bars,
 * progress message and paint callback.
 */
package atws.screens.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.contractdetails4.section.chart.ContractDetails4ChartSectionFragment;
import atws.app.R;
import atws.app.TwsApp;
import atws.chart.FullScreenChartActivity;
import atws.screens.StandInTest;
import atws.screens.regular.Screens;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.chart.ChartAdapter;

/** The full-screen chart, opened by a tap on the chart section of contract details. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.details.chart", qualifiers = "w360dp-h1800dp")
public class FullScreenChartTest extends StandInTest {

    @Test
    public void chartSectionOpensTheFullScreenChart() throws Exception {
        // The cast relies on openContractDetails returning a FragmentActivity, whose support
        // fragment manager is the root of the section search.
        FragmentActivity details = (FragmentActivity) Screens.openContractDetails(openMainScreen(), "265598", "STK");
        ContractDetails4ChartSectionFragment section = find(details.getSupportFragmentManager());
        assertNotNull("no chart section", section);
        // The click on the chart view of the section's adapter is what starts the full-screen
        // activity; the intent is read from the details screen afterwards.
        ChartAdapter.chartViewOf(ContractDetails4ChartSectionFragment.getChartAdapter(section)).performClick();
        Intent intent = started(details);
        assertNotNull("the chart opened nothing", intent);
        assertEquals(FullScreenChartActivity.class.getName(), intent.getComponent().getClassName());
        FullScreenChartActivity chart = open(FullScreenChartActivity.class, intent);
        // Two seconds of idling give the bar subscription time to answer before the chart's state
        // is read.
        idle(2000);
        // The chart in its container, subscribed to the contract's bars: the bars arrived and the chart shows them,
        // with no message in their place.
        assertEquals(1, ((ViewGroup) chart.findViewById(R.id.chart_container)).getChildCount());
        ChartSubscription bars = chart.getISubscription().getActivityHost();
        assertEquals("265598", ((control.Record) bars.getData()).conidEx());
        // chartData null means no bars arrived; progressMessage then holds the reason, so it is
        // put into the failure message.
        assertNotNull("no bars reached the chart: " + bars.progressMessage, bars.chartData);
        assertTrue("no bars in the chart's data", bars.chartData.getBarCount() > 0);
        assertNull("the chart shows a message instead of its bars", bars.progressMessage);
        // The paint callback is cast to ChartAdapter, so a callback of another type fails here
        // with ClassCastException before the null check runs.
        ChartAdapter shown = (ChartAdapter) bars.chartPaintCallback;
        assertNotNull("the chart view is not bound to paint the bars", shown);
        assertEquals("the painted bars are not shown", View.VISIBLE, ChartAdapter.chartViewOf(shown).getVisibility());
        assertEquals(View.GONE, ChartAdapter.footerOf(shown).getVisibility());
    }

    /**
     * Searches depth-first through each fragment and its child fragment manager, because the chart
     * section can be nested inside other fragments. The first match in list order wins, and null
     * comes back when no fragment at any depth matches.
     */
    private static ContractDetails4ChartSectionFragment find(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof ContractDetails4ChartSectionFragment) {
                return (ContractDetails4ChartSectionFragment) fragment;
            }
            ContractDetails4ChartSectionFragment found = find(fragment.getChildFragmentManager());
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
