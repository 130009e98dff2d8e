package atws.activity.launcher;

import static org.junit.Assert.assertNotNull;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import backendstub.Backend;
import backendstub.WebPages;
import devicekeystore.AndroidKeyStoreStandIn;

/**
 * The impact build (AllowedFeatures.isImpactBuild(), here the system property impactBuild) starts through its own
 * splash, welcome and login screens, logs in against the backend's stand-in and shows its main screen with the account
 * pages and navigation bar. Each screen's texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own: the impact flavour's singletons (its login handler) stay here.
@Config(application = TwsApp.class, instrumentedPackages = "atws.impact.splash")
public class ImpactStartTest {
    private static Backend backend;
    private static WebPages web;

    @BeforeClass
    public static void impactBuildAndBackend() throws Exception {
        System.setProperty("impactBuild", "true");
        AndroidKeyStoreStandIn.install();
        backend = new Backend(0, Map.of("alice", "secret")).start();
        web = new WebPages(0).start();
        System.setProperty("backend", "127.0.0.1:" + backend.getPort());
        System.setProperty("backend.web", web.hostPort());
    }

    @AfterClass
    public static void stop() throws Exception {
        backend.close();
        web.close();
        System.clearProperty("backend");
        System.clearProperty("backend.web");
        System.clearProperty("impactBuild");
    }

    @Test
    public void impactBuildLogsInToItsMainScreen() throws Exception {
        RootContainerActivity root = LauncherActivityTest.openMainScreen("alice", "secret");
        LauncherActivityTest.print(root);
        assertNotNull("the main screen has no navigation bar", root.findViewById(R.id.bottomNavigation));
    }
}
