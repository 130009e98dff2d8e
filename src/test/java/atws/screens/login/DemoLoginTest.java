/*
 * Taps the welcome screen's demo button and follows the chain of started screens to the main
 * screen. The welcome screen starts NavMenuBlankActivity, which must itself be built and set up
 * before it starts RootContainerActivity. The test then checks that the connection controller's
 * user is demo_tws.
 */
package atws.screens.login;

import static atws.activity.launcher.LauncherActivityTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;

import atws.activity.launcher.LauncherActivityTest;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.screens.regular.Screens;
import control.ConnectionController;

/** The welcome screen's demo button logs in with the app's demo credentials, which the stand-in knows: the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.login.demo", qualifiers = "w360dp-h1800dp")
public class DemoLoginTest extends StandInTest {

    @Test
    public void tryTheDemoLogsInAsTheDemoUser() throws Exception {
        Activity welcome = LauncherActivityTest.openWelcomeScreen();
        // The button is found by its localized label anywhere in the window's view tree, not by an
        // id.
        Screens.find(welcome.getWindow().getDecorView(), welcome.getString(R.string.TRY_THE_DEMO)).performClick();
        Intent navMenu = nextStarted(welcome);
        assertNotNull("the demo login never went on", navMenu);
        assertEquals(NavMenuBlankActivity.class.getName(), navMenu.getComponent().getClassName());
        // The nav menu screen has to be created and set up, because it is the one that starts the
        // main screen that nextStarted reads from it.
        blank = org.robolectric.Robolectric.buildActivity(NavMenuBlankActivity.class, navMenu).setup();
        Intent main = nextStarted(blank.get());
        assertNotNull("the nav menu opened no screen", main);
        open(RootContainerActivity.class, main);
        assertEquals("demo_tws", ConnectionController.getInstance().getUsername());
    }
}
