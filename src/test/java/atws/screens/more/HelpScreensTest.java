/*
 * Logs in, then opens the rating screen and checks for its rate button. It then opens the feedback
 * web app and checks that its web view loaded a page under the web server whose host the
 * backend.web system property names.
 */
package atws.screens.more;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.launcher.LauncherActivityTest;
import atws.activity.main.RootContainerActivity;
import atws.activity.melneno.restapiwebapp.uservoice.UserVoiceActivity;
import atws.activity.rating.RatingActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.shared.util.BaseUIUtil;

/**
 * The help menu's rating page, and its feedback page: a web app whose page the web pages' stand-in serves at the link
 * that the backend gives for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.more.help")
public class HelpScreensTest extends StandInTest {

    @Test
    public void ratingAndFeedbackPagesOpen() throws Exception {
        RootContainerActivity main = LauncherActivityTest.openMainScreen("alice", "secret");

        // The rating screen is built from the app's own intent helper, not from a started intent.
        Activity rating = MoreScreens.open(RatingActivity.class, BaseUIUtil.createIntentForClass(main, RatingActivity.class));
        assertNotNull("no rate button", rating.findViewById(R.id.ratingButton));

        Activity feedback = MoreScreens.open(UserVoiceActivity.class, UserVoiceActivity.prepareStartIntent(main));
        // loadedUrl waits up to about 11 s and returns null if nothing loaded.
        String url = MoreScreens.loadedUrl(feedback);
        assertNotNull("the feedback page loaded nothing", url);
        assertTrue(url, url.startsWith("http://" + System.getProperty("backend.web") + "/page/"));
    }
}
