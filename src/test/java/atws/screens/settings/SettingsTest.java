/*
 * Opens settings from the main screen's nav menu, where the root screen swaps in
 * MainSettingsFragment showing Trading and Display. It then clicks the Display row's nearest
 * clickable ancestor. That click must start SettingsActivity, which is opened from the intent and
 * must host DisplaySettingFragment with the Customize navigation bar and Show company name rows.
 */
package atws.screens.settings;

import static atws.screens.regular.Screens.clickMenu;
import static atws.screens.regular.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.config.DisplaySettingFragment;
import atws.activity.config.MainSettingsFragment;
import atws.activity.config.SettingsActivity;
import atws.activity.main.RootContainerActivity;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.screens.regular.Screens;

/** The settings list, from the main screen's nav menu, and its display page with its rows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.settings.list", qualifiers = "w360dp-h1800dp")
public class SettingsTest extends StandInTest {

    @Test
    public void settingsListOpensTheDisplayPage() throws Exception {
        RootContainerActivity root = openMainScreen();
        // the main screen switches to the settings list in place
        assertNull(clickMenu(root, "Settings"));
        idle(500);
        assertTrue(root.fragment() instanceof MainSettingsFragment);
        // Screens.page reads texts only from the current fragment's view, so text elsewhere in the
        // activity does not count.
        assertTrue(Screens.page(root).toString(), Screens.page(root).containsAll(java.util.List.of("Trading", "Display")));

        View row = find(root.getWindow().getDecorView(), "Display");
        // The Display label must be found and must sit under a view with a click listener.
        // Otherwise this loop throws instead of failing an assert, because it has no stop at the
        // top of the hierarchy.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Unlike the menu click, this row click starts an activity, so a non-null intent is
        // required.
        Intent display = started(root);
        assertNotNull("the display row opened nothing", display);
        assertEquals(SettingsActivity.class.getName(), display.getComponent().getClassName());
        SettingsActivity page = open(SettingsActivity.class, display);
        assertTrue(page.fragment() instanceof DisplaySettingFragment);
        assertTrue(texts(page).toString(), texts(page).containsAll(java.util.List.of("Customize navigation bar", "Show company name")));
    }
}
