/*
 * Drives the launch flow from StartupActivity to WelcomeActivity under Robolectric and checks the
 * sign-up path in two tests. The first test clicks the welcome screen's sign-up button and checks
 * that the URL loaded by TwsSignUpActivity starts with the host in the backend.web system
 * property, followed by the /page/sign_up path. The second test gives the sign-up fragment's
 * subscription an open_login action. It then checks that the sign-up activity finishes and that
 * the welcome screen, once restarted, starts the login activity class that LoginSubscription
 * reports.
 */
package atws.screens.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.bridge.LoginSubscription;
import app.signup.OpenLoginSubscription;
import atws.activity.image.StartupActivity;
import atws.activity.image.WelcomeActivity;
import atws.activity.launcher.LauncherActivityTest;
import atws.activity.signup.TwsSignUpActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;

/**
 * Before any login, the welcome screen's sign-up button opens the sign-up web page of the web pages' stand-in; the
 * page's open_login message closes it back to the welcome screen, which opens the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.more.signup")
public class SignUpTest extends StandInTest {

    @Test
    public void welcomeSignUpButtonOpensTheSignUpPage() throws Exception {
        Activity splash = Robolectric.buildActivity(StartupActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class)).setup().get();
        // The splash screen must hand off to WelcomeActivity, and the intent it started is reused
        // to build the welcome activity so that the activity gets the same extras.
        Intent next = LauncherActivityTest.nextStarted(splash);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();

        welcome.findViewById(R.id.signUpButton).performClick();
        TwsSignUpActivity signUp = MoreScreens.openStarted(welcome, TwsSignUpActivity.class);
        String url = MoreScreens.loadedUrl(signUp);
        assertNotNull("the sign-up page loaded nothing", url);
        // The expected prefix is built from the backend.web system property, so that property must
        // be set for the test. A prefix match lets the page add a query or further path after
        // sign_up.
        assertTrue(url, url.startsWith("http://" + System.getProperty("backend.web") + "/page/sign_up"));
    }

    @Test
    public void signUpPageOpenLoginGoesBackToTheWelcomeScreenWhichOpensTheLogin() throws Exception {
        Activity splash = Robolectric.buildActivity(StartupActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class)).setup().get();
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class, LauncherActivityTest.nextStarted(splash)).setup();
        welcome.get().findViewById(R.id.signUpButton).performClick();
        TwsSignUpActivity signUp = MoreScreens.openStarted(welcome.get(), TwsSignUpActivity.class);
        // Pausing and stopping the welcome screen matches it being covered by the sign-up page, so
        // the restart and resume below are a real return to it.
        welcome.pause().stop();

        // the page's message to open the login, without credentials
        ((OpenLoginSubscription) signUp.fragment().subscription()).handleAction(new JSONObject("{\"data\":{}}"), "open_login");
        // Work posted by handleAction runs only once the main looper is idled; without this,
        // isFinishing could still read false.
        ShadowLooper.idleMainLooper();
        assertTrue("the sign-up page stays open", signUp.isFinishing());
        // The welcome screen acts when the user returns to it, so the login intent is looked for
        // only after the restart and resume.
        welcome.restart().resume();
        Intent login = LauncherActivityTest.nextStarted(welcome.get());
        assertNotNull("the welcome screen opened nothing", login);
        assertEquals(LoginSubscription.getLoginActivityClass().getName(), login.getComponent().getClassName());
    }
}
