/*
 * Opens display settings from the main screen, finds the row labelled Customize navigation bar and
 * clicks its nearest clickable ancestor. The click must start BottomNavigationEditorActivity,
 * which is opened from the intent and must show Portfolio and Watchlists among its texts.
 */
package atws.screens.settings;

import static atws.screens.regular.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import atws.activity.config.SettingsActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.BottomNavigationEditorActivity;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.shared.activity.config.SettingScreen;

/** The display page's customize navigation bar row opens the bar's editor with the menu's entries. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.settings.navbar", qualifiers = "w360dp-h1800dp")
public class NavigationBarEditorTest extends StandInTest {

    @Test
    public void customizeNavigationBarOpensItsEditor() throws Exception {
        RootContainerActivity root = openMainScreen();
        SettingsActivity.openSettingsScreenIfAuthorized(root, SettingScreen.DISPLAY);
        SettingsActivity page = open(SettingsActivity.class, started(root));
        // find searches only visible views under the decor view and returns null when no text
        // matches exactly, which the next assert reports with the page's texts.
        View row = find(page.getWindow().getDecorView(), "Customize navigation bar");
        assertNotNull(texts(page).toString(), row);
        // The climb stops at the first ancestor with a click listener, or at the top when the
        // parent is no longer a View, so the clicked view may have no listener and start nothing.
        while (!row.hasOnClickListeners() && row.getParent() instanceof View) {
            row = (View) row.getParent();
        }
        row.performClick();
        Intent intent = started(page);
        assertNotNull("the row opened nothing", intent);
        assertEquals(BottomNavigationEditorActivity.class.getName(), intent.getComponent().getClassName());
        Activity editor = open(BottomNavigationEditorActivity.class, intent);
        assertTrue(texts(editor).toString(), texts(editor).containsAll(List.of("Portfolio", "Watchlists")));
    }
}
