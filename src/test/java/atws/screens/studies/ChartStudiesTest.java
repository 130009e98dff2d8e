/*
 * Runs the chart-study flow end to end under Robolectric. The test opens contract 265598's details
 * as gina, taps the embedded chart to reach the full-screen chart, and goes from its settings
 * dialog to the add-study dialog to pick the simple moving average. It then polls the chart
 * subscription's data until a study appears, and checks that each study value lies near its bar's
 * close. The stub backend is served once for the whole class and stopped after it. The helpers
 * find a showing dialog by type, click a row by its text and search the fragment tree for the
 * chart section.
 */
package atws.screens.studies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import app.study.Tick2;
import atws.activity.contractdetails4.section.chart.ContractDetails4ChartSectionFragment;
import atws.activity.launcher.LauncherActivityTest;
import atws.app.R;
import atws.app.TwsApp;
import atws.chart.FullScreenChartActivity;
import atws.screens.StandInTest;
import atws.screens.regular.Screens;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.chart.AddStudyDialog;
import atws.shared.chart.ChartAdapter;
import backendstub.Backend;
import history.StudyHistory;
import history.StudyLineData;

/**
 * The chart's studies, for a user allowed STUDY_CONFIG (gina): the full-screen chart's settings add the simple moving
 * average that the stand-in offers, the chart asks for its bars with the study, and the stand-in's line over them, the
 * mean of each bar's last 20 closes, reaches the chart's data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.studies.chart", qualifiers = "w360dp-h1800dp")
public class ChartStudiesTest {
    @BeforeClass
    public static void startBackendWithStudies() throws Exception {
        // Only gina with pass321 can log in, and allow grants that user STUDY_CONFIG, which this
        // flow is written around.
        StandInTest.serve(new Backend(0, Map.of("gina", "pass321")).allow("gina", "STUDY_CONFIG"));
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        // Ends the backend served in startBackendWithStudies once every test of the class has run.
        StandInTest.stopBackend();
    }

    @Test
    public void aStudyAddedInTheChartSettingsIsDrawnFromTheStandInsLine() throws Exception {
        FragmentActivity details = (FragmentActivity) Screens.openContractDetails(
                LauncherActivityTest.openMainScreen("gina", "pass321"), "265598", "STK");
        // The click goes to the chart view of the section fragment that find digs out of the
        // details screen's nested fragments. StandInTest.started(details) then returns the intent
        // that click started.
        ChartAdapter.chartViewOf(ContractDetails4ChartSectionFragment.getChartAdapter(find(details.getSupportFragmentManager())))
                .performClick();
        FullScreenChartActivity chart = StandInTest.open(FullScreenChartActivity.class, StandInTest.started(details));
        StandInTest.idle(2000);
        // The activity host subscription holds both the bars' data and the paint callback, and
        // that callback is cast to ChartAdapter to reach the chart's root layout.
        ChartSubscription bars = chart.getISubscription().getActivityHost();
        // the gear of the chart's own toolbar, in the chart's container
        ((ChartAdapter) bars.chartPaintCallback).getRootLayout().findViewById(R.id.chartToolbarSettings).performClick();
        // Robolectric's showDialog(id) asks only onCreateDialog(id): the dialog asked for is shown as Android shows it
        Dialog settings = chart.onCreateDialog(Shadows.shadowOf(chart).getLastShownDialogId(), new Bundle());
        // Showing the dialog created here makes its views reachable by id and puts it in
        // ShadowDialog's list of shown dialogs.
        settings.show();
        StandInTest.idle(1500);
        settings.findViewById(R.id.addStudyButton).performClick();
        StandInTest.idle(1500);
        // The add-study dialog has no handle of its own, so it is taken from ShadowDialog's shown
        // dialogs by its class.
        Dialog add = shown(AddStudyDialog.class);
        // The category row comes first, and then the study listed under it.
        click(add, "Moving Averages");
        click(add, "Simple Moving Average");

        // Polls at most 20 times with a 500 ms wait each, so about 10 s in all, and stops early
        // once the chart data holds a study. chartData is null until the bars arrive, which the
        // null check covers.
        List studies = null;
        for (int i = 0; i < 20 && (studies == null || studies.isEmpty()); i++) {
            StandInTest.idle(500);
            studies = bars.chartData == null ? null : bars.chartData.getChartData().getStudies();
        }
        // The time series key goes into the message so a failure shows which request the chart
        // made.
        assertTrue("no study reached the chart: " + bars.getTimeSeriesKey(), studies != null && !studies.isEmpty());
        StudyHistory study = (StudyHistory) studies.get(0);
        assertEquals("SMA 20", study.getStudyName());
        // a value for each bar shown: the mean of 20 closes, of prices that move within 1% around the contract's price
        List ticks = bars.chartData.getChartData().getTicks();
        StudyLineData line = study.getLineData(0);
        // The study line must hold exactly one value per bar.
        assertEquals(ticks.size(), line.getSize());
        for (int i = 0; i < ticks.size(); i++) {
            long close = ((Tick2) ticks.get(i)).close;
            // The band is 2% of the close. For example, a close of 10000 accepts study values from
            // 9800 to 10200.
            assertTrue(line.getValue(i) + " against the close " + close, Math.abs(line.getValue(i) - close) < close * 0.02);
        }
    }

    /**
     * Returns the first dialog of the given type that is still showing. If none is, it throws an
     * AssertionError listing every dialog shown so far.
     */
    private static Dialog shown(Class<? extends Dialog> type) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) {
                return dialog;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown: " + ShadowDialog.getShownDialogs());
    }

    /**
     * Finds the view showing the text in the dialog's decor view, then climbs to the nearest
     * ancestor that has a click listener, because the text may sit in a plain label inside a
     * clickable row. The climb ends at the top view, whose parent is not a View, and the click
     * then goes to whatever view it reached.
     */
    private static void click(Dialog dialog, String text) throws InterruptedException {
        View row = Screens.find(dialog.getWindow().getDecorView(), text);
        assertNotNull("no " + text + " in " + StandInTest.texts(dialog.getWindow().getDecorView()), row);
        while (!row.hasOnClickListeners() && row.getParent() instanceof View) {
            row = (View) row.getParent();
        }
        row.performClick();
        StandInTest.idle(1500);
    }

    /**
     * Depth-first search: each fragment is checked, then its whole child tree, before the next
     * sibling. Returns null when no chart section exists anywhere.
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
