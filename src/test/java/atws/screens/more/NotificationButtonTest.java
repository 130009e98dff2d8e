/*
 * Taps the toolbar's notification button on the main screen and expects the started root screen to
 * host the notifications fragment.
 */
package atws.screens.more;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.fyi.NotificationFragment;
import atws.activity.launcher.LauncherActivityTest;
import atws.activity.main.RootContainerActivity;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.shared.fyi.TwsNotificationButton;

/** The toolbar's notification button opens the notifications page (the FYI hub's start). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.more.notificationbutton")
public class NotificationButtonTest extends StandInTest {

    @Test
    public void toolbarButtonOpensTheNotifications() throws Exception {
        RootContainerActivity main = LauncherActivityTest.openMainScreen("alice", "secret");
        // find returns null when no such button exists, and performClick then throws.
        MoreScreens.find(main.getWindow().getDecorView(), TwsNotificationButton.class).performClick();
        // openStarted only checks the activity class; the next line tells this screen apart by its
        // fragment.
        RootContainerActivity fyi = MoreScreens.openStarted(main, RootContainerActivity.class);
        assertTrue(fyi.fragment().getClass().getName(), fyi.fragment() instanceof NotificationFragment);
    }
}
