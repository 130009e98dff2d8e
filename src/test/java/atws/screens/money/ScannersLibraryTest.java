package atws.screens.money;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.fenlemex.ScannersWebAppActivity;
import atws.activity.main.RootContainerActivity;
import atws.app.TwsApp;
import atws.screens.StandInTest;

/**
 * The trade launchpad's advanced scanner tool (its intent, as the toolbox's click starts it; the stand-in sends no
 * allowed features, so the toolbox doesn't offer it) opens the scanners library with its web app's page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.money.scanners", qualifiers = "w360dp-h1800dp")
public class ScannersLibraryTest extends StandInTest {

    @Test
    public void advancedScannerLoadsTheLibraryPage() throws Exception {
        RootContainerActivity root = openMainScreen();
        ScannersWebAppActivity scanners = open(ScannersWebAppActivity.class, new Intent(root, ScannersWebAppActivity.class));
        assertEquals("scanners_library.html", Money.loadedUrl(scanners));
    }
}
