/*
 * Checks that the Video entry in the main screen's nav menu starts VideoActivity, and that the
 * activity's web view then loads video.html. StandInTest serves the stub backend.
 * Screens.clickMenu returns the intent the click started, and open builds the activity from that
 * intent.
 */
package atws.screens.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import atws.activity.main.RootContainerActivity;
import atws.activity.video.VideoActivity;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.screens.regular.Screens;

/** The video screen, from the main screen's nav menu, loads its web app's page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.settings.video", qualifiers = "w360dp-h1800dp")
public class VideoTest extends StandInTest {

    @Test
    public void videoOpensFromTheNavMenu() throws Exception {
        RootContainerActivity root = openMainScreen();
        Intent intent = Screens.clickMenu(root, "Video");
        assertNotNull("the video entry opened nothing", intent);
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        VideoActivity video = open(VideoActivity.class, intent);
        // The wait gives the fragment time to set up its web view and load the page before the
        // shadow is asked for the last loaded URL.
        idle(1000);
        assertEquals("video.html", Shadows.shadowOf(video.fragment().webView()).getLastLoadedUrl());
    }
}
