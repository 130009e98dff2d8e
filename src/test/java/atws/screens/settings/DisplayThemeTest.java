/*
 * Opens the display settings page and checks that the system theme button starts checked. It then
 * clicks the dark theme container and checks the theme value stored in AppConfig. A second
 * settings activity opened from the same intent must show the dark button checked and the system
 * button unchecked.
 */
package atws.screens.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.config.SettingsActivity;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.shared.activity.config.SettingScreen;
import atws.shared.persistent.AppConfig;

/** The display page's theme choice: the dark theme chosen there is kept and shown chosen when the page opens again. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.settings.theme")
public class DisplayThemeTest extends StandInTest {

    @Test
    public void chosenThemeIsKept() throws Exception {
        RootContainerActivity root = openMainScreen();
        SettingsActivity.openSettingsScreenIfAuthorized(root, SettingScreen.DISPLAY);
        // The intent is kept so the same page can be opened again further down.
        Intent display = started(root);
        SettingsActivity page = open(SettingsActivity.class, display);
        assertTrue(((RadioButton) page.findViewById(R.id.system_theme_button)).isChecked());

        page.findViewById(R.id.dark_container).performClick();
        idle(500);
        assertEquals("1", AppConfig.instance.getTheme());

        // A fresh activity from the same intent has to read the stored theme, not the first
        // activity's radio state, so this checks that the choice was kept.
        SettingsActivity again = open(SettingsActivity.class, display);
        assertTrue(((RadioButton) again.findViewById(R.id.dark_theme_button)).isChecked());
        assertFalse(((RadioButton) again.findViewById(R.id.system_theme_button)).isChecked());
    }
}
