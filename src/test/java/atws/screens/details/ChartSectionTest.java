/*
 * Opens contract details for contract 265598 as a stock and waits for the summary tab's chart
 * section fragment to have a view. Finding the fragment means searching the activity's fragments
 * and their child fragments, and the search is retried for up to forty rounds. The section's view
 * tree is then checked to hold exactly one view with the toolbar tabs id and one with the action
 * pane id.
 */
package atws.screens.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
import atws.screens.StandInTest;
import atws.screens.regular.Screens;

/** The chart section of contract details' summary tab: its chart, with one toolbar of periods. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.details.chartsection", qualifiers = "w360dp-h1800dp")
public class ChartSectionTest extends StandInTest {

    @Test
    public void chartSectionShowsOneToolbar() throws Exception {
        FragmentActivity details = (FragmentActivity) Screens.openContractDetails(openMainScreen(), "265598", "STK");
        Fragment section = null;
        // The loop ends as soon as a section with a view is found, and gives up after forty rounds
        // of idle(250).
        for (int i = 0; i < 40 && section == null; i++) {
            idle(250);
            section = find(details.getSupportFragmentManager());
        }
        assertNotNull("the summary tab shows no chart section", section);
        // Exactly one is required; zero or two matching views both fail.
        assertEquals(1, count(section.getView(), R.id.chartToolbarTabs));
        assertEquals(1, count(section.getView(), R.id.chart_action_pane));
    }

    private static int count(View view, int id) {
        // The view itself counts as well as its descendants, so a root with the id adds one.
        int n = view.getId() == id ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += count(((ViewGroup) view).getChildAt(i), id);
            }
        }
        return n;
    }

    /**
     * The search goes depth-first through each fragment's child fragments. Only a section whose
     * view exists counts, since count needs that view.
     */
    private static Fragment find(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof ContractDetails4ChartSectionFragment && fragment.getView() != null) {
                return fragment;
            }
            Fragment found = find(fragment.getChildFragmentManager());
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
