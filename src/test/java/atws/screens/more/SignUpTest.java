package atws.screens.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import atws.activity.image.StartupActivity;
import atws.activity.image.WelcomeActivity;
import atws.activity.launcher.LauncherActivityTest;
import atws.activity.signup.TwsSignUpActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;

/** Before any login, the welcome screen's sign-up button opens the sign-up web page of the web pages' stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.more.signup")
public class SignUpTest extends StandInTest {

    @Test
    public void welcomeSignUpButtonOpensTheSignUpPage() throws Exception {
        Activity splash = Robolectric.buildActivity(StartupActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class)).setup().get();
        Intent next = LauncherActivityTest.nextStarted(splash);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();

        welcome.findViewById(R.id.signUpButton).performClick();
        TwsSignUpActivity signUp = MoreScreens.openStarted(welcome, TwsSignUpActivity.class);
        String url = MoreScreens.loadedUrl(signUp);
        assertNotNull("the sign-up page loaded nothing", url);
        assertTrue(url, url.startsWith("http://" + System.getProperty("backend.web") + "/page/sign_up"));
    }
}
