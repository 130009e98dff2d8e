/*
 * Runs its own backend for the whole class, with one applicant user, and does not extend
 * StandInTest. After the login, the test looks for the application state sheet on the main screen
 * and expects the text INCOMPLETE in it. The backend starts before any test and stops after all of
 * them.
 */
package atws.screens.more;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import atws.activity.launcher.LauncherActivityTest;
import atws.activity.main.RootContainerActivity;
import atws.app.TwsApp;
import atws.impact.userapplstatus.UserApplicationStateBottomSheet;
import atws.screens.StandInTest;
import backendstub.Backend;

/**
 * A user whose account application is not complete (the stand-in's applicant bob) logs in: the main screen shows the
 * application state sheet with the state that the application status service gave.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.more.applicationstatus")
public class ApplicationStatusTest {
    @BeforeClass
    public static void startBackendWithAnApplicant() throws Exception {
        // Only bob exists in this backend, and applicant marks him before the app connects.
        StandInTest.serve(new Backend(0, Map.of("bob", "pass123")).applicant("bob"));
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        StandInTest.stopBackend();
    }

    @Test
    public void anApplicantSeesTheApplicationStateSheet() throws Exception {
        RootContainerActivity main = LauncherActivityTest.openMainScreen("bob", "pass123");
        // The 1500 ms idle gives the status reply and the sheet's showing time to happen; a
        // shorter wait can find no fragment.
        StandInTest.idle(1500);
        // The sheet is found by its tag in the activity's fragment manager, not in the view tree.
        Fragment sheet = main.getSupportFragmentManager().findFragmentByTag(UserApplicationStateBottomSheet.TAG);
        assertNotNull("no application state sheet", sheet);
        List<String> texts = StandInTest.texts(sheet.requireView());
        // contains needs one view whose whole text is INCOMPLETE.
        assertTrue(texts.toString(), texts.contains("INCOMPLETE"));
    }
}
