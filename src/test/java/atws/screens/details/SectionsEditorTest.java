/*
 * Tests that the sections editor keeps a toggled, unsaved tick when the activity is recreated. The
 * test opens contract details and runs the menu item whose automation id is "Sections". It builds
 * the editor from the intent that action started and flips the first row with a click. It compares
 * the first row's checkbox before the click, after it, and after recreate().
 */
package atws.screens.details;

import static atws.activity.launcher.LauncherActivityTest.nextStarted;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.contracts.ContractDetailsOpener;
import atws.activity.contractdetails2.CdSectionEditorActivity;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;

/** The contract details page menu's customize page opens the sections editor, whose unsaved ticks survive a rotation. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.details.sectionseditor", qualifiers = "w360dp-h1800dp")
public class SectionsEditorTest extends StandInTest {

    @Test
    public void sectionsEditorKeepsTheUsersTickWhenRecreated() throws Exception {
        Activity main = openMainScreen();
        ContractDetailsActivity2 details = open(ContractDetailsActivity2.class,
                new ContractDetailsOpener().createDetailsIntent(main, "265598", "STK"));
        details.configItemsList().stream().filter(item -> "Sections".equals(item.getAutomationId())).findFirst()
                .orElseThrow().getAction().run();
        ActivityController<CdSectionEditorActivity> editor =
                Robolectric.buildActivity(CdSectionEditorActivity.class, nextStarted(details)).setup();
        idle(500);
        // The starting state is recorded rather than assumed, so the test holds whether the first
        // section starts ticked or not.
        boolean shown = firstTick(editor.get());
        ((RecyclerView) editor.get().findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        assertNotEquals(shown, firstTick(editor.get()));
        // A rotation recreates the editor from its saved state: the unsaved tick stays.
        editor.recreate();
        idle(500);
        // After recreate(), editor.get() returns the rebuilt instance, so this reads the restored
        // list, not the old one.
        assertNotEquals(shown, firstTick(editor.get()));
    }

    /**
     * Reads the checkbox of the RecyclerView's first child view, which is the first row laid out
     * and not necessarily adapter position 0 if the list were scrolled.
     */
    private static boolean firstTick(Activity editor) {
        RecyclerView list = editor.findViewById(R.id.recyclerView);
        return ((CheckBox) list.getChildAt(0).findViewById(R.id.check_id)).isChecked();
    }
}
