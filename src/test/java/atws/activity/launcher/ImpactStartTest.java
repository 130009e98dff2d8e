package atws.activity.launcher;

import static org.junit.Assert.assertNotNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;

/**
 * The impact build (AllowedFeatures.isImpactBuild(), here the system property impactBuild) starts through its own
 * splash, welcome and login screens, logs in against the backend's stand-in and shows its main screen with the account
 * pages and navigation bar. Each screen's texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own: the impact flavour's singletons (its login handler) stay here.
@Config(application = TwsApp.class, instrumentedPackages = "atws.impact.splash")
public class ImpactStartTest extends StandInTest {
    @BeforeClass
    public static void impactBuild() {
        System.setProperty("impactBuild", "true");
    }

    @AfterClass
    public static void regularBuild() {
        System.clearProperty("impactBuild");
    }

    @Test
    public void impactBuildLogsInToItsMainScreen() throws Exception {
        RootContainerActivity root = LauncherActivityTest.openMainScreen("alice", "secret");
        LauncherActivityTest.print(root);
        assertNotNull("the main screen has no navigation bar", root.findViewById(R.id.bottomNavigation));
    }
}
