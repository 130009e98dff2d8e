/*
 * Walks the localization page's language row from end to end. The settings screen is opened from
 * the intent the main screen started, and the row found by its label is clicked. The dialog that
 * opens is searched for the German entry, and clicking that entry must store its
 * language-and-country value in AppConfig and show its display name on the page.
 */
package atws.screens.settings;

import static atws.screens.regular.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.config.SettingsActivity;
import atws.activity.main.RootContainerActivity;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.shared.activity.config.SettingScreen;
import atws.shared.activity.login.LanguageManager;
import atws.shared.persistent.AppConfig;

/** The localization page's language row lists the app's languages, and the one chosen is kept as the requested language. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.settings.applanguage", qualifiers = "w360dp-h1800dp")
public class AppLanguageTest extends StandInTest {

    @Test
    public void languageRowKeepsTheChosenLanguage() throws Exception {
        RootContainerActivity root = openMainScreen();
        SettingsActivity.openSettingsScreenIfAuthorized(root, SettingScreen.LOCALIZATION);
        SettingsActivity page = open(SettingsActivity.class, started(root));
        View row = find(page.getWindow().getDecorView(), "Requested language");
        assertNotNull(texts(page).toString(), row);
        // The view carrying the label may not hold the click listener itself, so this climbs to
        // the first ancestor that does, stopping when the parent is no longer a View.
        while (!row.hasOnClickListeners() && row.getParent() instanceof View) {
            row = (View) row.getParent();
        }
        row.performClick();
        idle(500);
        // The dialog is taken as the latest one Robolectric recorded, so the row click must be the
        // last thing that showed a dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("the language row opened no list", dialog);
        ListView list = dialog.getListView();
        String german = LanguageManager.germanItem.getDisplayName();
        int position = -1;
        // Items are matched by their string form against the display name. position stays -1 if
        // there is no match, and with duplicates the last match wins.
        for (int i = 0; i < list.getCount(); i++) {
            if (german.equals(String.valueOf(list.getItemAtPosition(i)))) {
                position = i;
            }
        }
        assertTrue("the list lacks " + german, position >= 0);
        // The position is passed both as the index and as the item id.
        list.performItemClick(list.getChildAt(position), position, position);
        idle(500);
        assertEquals(LanguageManager.germanItem.getLanguageAndCountry(), AppConfig.instance.getRequestedLanguage());
        // the row shows the choice
        assertTrue(texts(page).toString(), texts(page).contains(german));
    }
}
