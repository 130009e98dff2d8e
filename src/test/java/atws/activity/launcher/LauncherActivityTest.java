package atws.activity.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.bridge.LoginSubscription;
import atws.activity.image.StartupActivity;
import atws.activity.image.WelcomeActivity;
import atws.activity.login.LoginActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.app.R;
import atws.app.TwsApp;
import backendstub.Backend;
import backendstub.WebPages;
import devicekeystore.AndroidKeyStoreStandIn;

/**
 * The app starts as a phone starts it: TwsApp from the manifest, then the activity that answers the
 * launcher intent, which hands on to the splash screen; the splash goes on to the welcome or the
 * login screen once the platform start is over (on a new device, the welcome screen). From there the
 * user logs in against the backend's stand-in (started here unless -Dbackend names one; -Duser and
 * -Dpassword log in as another user) and reaches the main screen. Each screen's texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own (instrumentedPackages differs from the other tests'), so that the app's singletons that
// this start creates stay out of the other tests.
@Config(application = TwsApp.class, instrumentedPackages = "atws.activity.launcher")
public class LauncherActivityTest {

    private static final String USER = System.getProperty("user", "alice");
    private static final String PASSWORD = System.getProperty("password", "secret");
    private static Backend backend;
    private static WebPages web;

    @BeforeClass
    public static void deviceKeyStoreAndBackend() throws Exception {
        AndroidKeyStoreStandIn.install();
        if (System.getProperty("backend") == null) {
            backend = new Backend(0, Map.of(USER, PASSWORD)).start();
            web = new WebPages(0).start();
            System.setProperty("backend", "127.0.0.1:" + backend.getPort());
            System.setProperty("backend.web", web.hostPort());
        }
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        if (backend != null) {
            backend.close();
            web.close();
            System.clearProperty("backend");
            System.clearProperty("backend.web");
        }
    }

    @Test
    public void launcherStartsTheSplashWhichGoesOnToWelcomeThenLoginAndTheMainScreen() throws Exception {
        LoginActivity loginScreen = openLoginScreen();
        ((EditText) loginScreen.findViewById(R.id.edit_username)).setText(USER);
        ((EditText) loginScreen.findViewById(R.id.edit_password)).setText(PASSWORD);
        loginScreen.findViewById(R.id.login_button).performClick();

        // Logged in, the login screen hands on to the nav menu's screen, which opens the main screen.
        Intent navMenu = nextStarted(loginScreen);
        assertNotNull("the login never went on", navMenu);
        assertEquals(NavMenuBlankActivity.class.getName(), navMenu.getComponent().getClassName());
        NavMenuBlankActivity blank = Robolectric.buildActivity(NavMenuBlankActivity.class, navMenu).setup().get();
        print(blank);
        Intent main = nextStarted(blank);
        assertNotNull("the nav menu opened no screen", main);
        assertEquals(RootContainerActivity.class.getName(), main.getComponent().getClassName());
    }

    /**
     * Starts the app from its launcher: the splash, then (on a new device) the welcome screen, whose trade button opens
     * the login screen.
     */
    static LoginActivity openLoginScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(TwsApp.class, app.getClass());
        assertNull("TwsApp.onCreate failed", TwsApp.getInstance().getStartupError());

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        assertNotNull("no launcher activity in the manifest", launcher);
        main.setClassName(app, launcher.activityInfo.name);
        Activity launched = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();

        Intent splash = shadowOf(launched).getNextStartedActivity();
        assertNotNull("the launcher started nothing", splash);
        assertEquals(StartupActivity.class.getName(), splash.getComponent().getClassName());

        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, splash).setup().get();
        // The splash waits 2 s and for the platform's post init, which runs on the worker thread.
        Intent next = nextStarted(startup);
        assertNotNull("the splash never went on", next);
        String target = next.getComponent().getClassName();
        assertTrue(target, target.equals(WelcomeActivity.class.getName())
            || target.equals(LoginSubscription.getLoginActivityClass().getName()));

        // A new device has nobody to log in yet: the welcome screen shows the company's logo.
        assertEquals(WelcomeActivity.class.getName(), target);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertFalse(welcome.isFinishing());
        assertNotNull("the welcome screen shows no logo", welcome.findViewById(R.id.largeLogo));
        print(welcome);

        welcome.findViewById(R.id.tradeButton).performClick();
        Intent login = nextStarted(welcome);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        print(loginScreen);
        return loginScreen;
    }

    /** The next activity that the given one started, waiting for the app's threads (up to 10 s). */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    /** Prints what the screen shows: the text of each visible text view. */
    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
