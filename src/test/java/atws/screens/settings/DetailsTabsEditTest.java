/*
 * Opens contract details for a stock through Screens.openContractDetails and finds the
 * ContractDetailsFragment4 among the activity's fragments. It then runs the action of the page
 * menu item whose automation id is Sections. That action must start
 * ContractDetails4TabEditActivity, which is opened from the intent and must list Summary, Options
 * and Company in its recycler view.
 */
package atws.screens.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import atws.activity.contractdetails4.ContractDetails4TabEditActivity;
import atws.activity.contractdetails4.ContractDetailsFragment4;
import atws.activity.launcher.LauncherActivityTest;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.screens.regular.Screens;
import atws.shared.activity.configmenu.PageConfigContext;

/** The contract details page menu's rearrange tabs opens the editor of the details' tabs, with the tabs listed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.settings.detailstabs", qualifiers = "w360dp-h1800dp")
public class DetailsTabsEditTest extends StandInTest {

    @Test
    public void rearrangeTabsOpensTheTabsEditor() throws Exception {
        Activity details = Screens.openContractDetails(openMainScreen(), "265598", "STK");
        ContractDetailsFragment4 page = null;
        // Every fragment is scanned, and the last ContractDetailsFragment4 found is kept.
        for (Fragment fragment : ((FragmentActivity) details).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ContractDetailsFragment4) {
                page = (ContractDetailsFragment4) fragment;
            }
        }
        assertNotNull("no details page", page);
        // The menu item is matched by its automation id rather than by its shown title, and
        // orElse(null) turns a missing item into the assert below.
        PageConfigContext tabs = page.configItemsList().stream()
                .filter(item -> "Sections".equals(item.getAutomationId())).findFirst().orElse(null);
        assertNotNull("no rearrange tabs in the page menu", tabs);
        tabs.getAction().run();
        Intent intent = LauncherActivityTest.nextStarted(details);
        assertNotNull("rearrange tabs opened nothing", intent);
        assertEquals(ContractDetails4TabEditActivity.class.getName(), intent.getComponent().getClassName());
        Activity editor = open(ContractDetails4TabEditActivity.class, intent);
        RecyclerView list = editor.findViewById(R.id.recyclerView);
        assertNotNull("the editor has no list", list);
        // containsAll only requires these three tabs to be present, in any order and alongside any
        // others.
        assertTrue(texts(list).toString(), texts(list).containsAll(List.of("Summary", "Options", "Company")));
    }
}
