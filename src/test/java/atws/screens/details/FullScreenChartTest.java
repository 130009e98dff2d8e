package atws.screens.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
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
        FragmentActivity details = (FragmentActivity) Screens.openContractDetails(openMainScreen(), "265598", "STK");
        ContractDetails4ChartSectionFragment section = find(details.getSupportFragmentManager());
        assertNotNull("no chart section", section);
        ChartAdapter.chartViewOf(ContractDetails4ChartSectionFragment.getChartAdapter(section)).performClick();
        Intent intent = started(details);
        assertNotNull("the chart opened nothing", intent);
        assertEquals(FullScreenChartActivity.class.getName(), intent.getComponent().getClassName());
        FullScreenChartActivity chart = open(FullScreenChartActivity.class, intent);
        idle(2000);
        // The chart in its container, subscribed to the contract's bars: the backend answered with bars or with the
        // text that the chart shows instead (the stand-in serves no time series, TS, yet).
        assertEquals(1, ((ViewGroup) chart.findViewById(R.id.chart_container)).getChildCount());
        ChartSubscription bars = chart.getISubscription().getActivityHost();
        assertEquals("265598", ((control.Record) bars.getData()).conidEx());
        assertNotNull("no answer to the chart's request", bars.chartData != null ? bars.chartData : bars.progressMessage);
    }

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
