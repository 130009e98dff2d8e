package atws.screens.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import atws.activity.launcher.LauncherActivityTest;
import atws.activity.login.LoginActivity;
import atws.activity.main.RootContainerActivity;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.screens.regular.Screens;
import atws.shared.activity.login.BaseMaintenanceBottomSheetFragment;
import backendstub.Backend;

/**
 * The maintenance bulletin: the login screen that a logout of a user allowed GSTAT_MAINTENANCE starts asks the status
 * service for its bulletins and shows the stand-in's bulletin in its maintenance sheet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.login.maintenance", qualifiers = "w360dp-h1800dp")
public class MaintenanceBulletinTest extends StandInTest {

    @BeforeClass
    public static void aBulletinIsPosted() throws Exception {
        stopBackend();
        // The title and HTML body posted here are the exact values the assertions below expect.
        serve(new Backend(0, Map.of("bob", "pass123")).allow("bob", "GSTAT_MAINTENANCE")
                .bulletin("Maintenance on Saturday", "<p>Trading is <b>closed</b> from 02:00 to 04:00 UTC.</p>"));
    }

    @Test
    public void theLoginScreenShowsTheBulletin() throws Exception {
        RootContainerActivity root = LauncherActivityTest.openMainScreen("bob", "pass123");
        assertEquals(null, Screens.clickMenu(root, "Logout"));
        // The logout confirmation is built by calling onCreateDialog(3) directly and shown;
        // clicking its positive button performs the logout that starts the login screen.
        AlertDialog confirm = (AlertDialog) root.onCreateDialog(3, new Bundle());
        confirm.show();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // started(root) supplies the intent the logout started, so the login screen is built as
        // the app launched it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(root)).setup().get();
        Fragment sheet = null;
        // Each of up to 100 rounds idles 100 and scans the top-level fragments for the maintenance
        // sheet; the loop ends when the sheet is found.
        for (int i = 0; i < 100 && sheet == null; i++) {
            idle(100);
            List<Fragment> shown = login.getSupportFragmentManager().getFragments();
            sheet = shown.stream().filter(f -> f instanceof BaseMaintenanceBottomSheetFragment).findFirst().orElse(null);
        }
        assertNotNull("no maintenance sheet", sheet);
        List<String> texts = texts(sheet.getView());
        System.out.println(texts);
        assertEquals("Maintenance on Saturday", texts.get(0));
        // The HTML body is expected as plain text, so tags such as p and b are gone; trim allows
        // for whitespace left around the rendered paragraph.
        assertEquals("Trading is closed from 02:00 to 04:00 UTC.", texts.get(1).trim());
    }
}
