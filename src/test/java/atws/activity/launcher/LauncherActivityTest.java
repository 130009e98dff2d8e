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

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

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
import atws.activity.image.BaseStartupActivity;
import atws.activity.login.LoginAbstractActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.splash.ImpactSplashActivity;
import atws.impact.welcome.ImpactWelcomeActivity;
import control.AllowedFeatures;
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
        RootContainerActivity root = openMainScreen(USER, PASSWORD);

        // Its navigation menu: the drawer opens on the list of the app's screens.
        RecyclerView menu = root.findViewById(R.id.nav_menu_recycler_view);
        DrawerLayout drawer = (DrawerLayout) menu.getParent();
        drawer.openDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue("the nav menu lists no screens", menu.getAdapter().getItemCount() > 1);
        print(root);
    }

    /** Starts the app from its launcher and logs in: the main screen that the login ends on, shown. */
    public static RootContainerActivity openMainScreen(String user, String password) throws Exception {
        Intent main = logIn(openLoginScreen(), user, password);
        assertEquals(RootContainerActivity.class.getName(), main.getComponent().getClassName());
        RootContainerActivity root = Robolectric.buildActivity(RootContainerActivity.class, main).setup().get();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(root.isFinishing());
        assertNotNull("the main screen shows no page", root.fragment());
        return root;
    }

    /**
     * Starts the app from its launcher: the flavour's splash, then (on a new device) its welcome screen, whose trade
     * button opens the login screen.
     */
    public static LoginAbstractActivity openLoginScreen() throws Exception {
        Activity welcome = openWelcomeScreen();
        welcome.findViewById(R.id.tradeButton).performClick();
        Intent login = nextStarted(welcome);
        Class<? extends LoginAbstractActivity> loginClass =
                ((Class<?>) LoginSubscription.getLoginActivityClass()).asSubclass(LoginAbstractActivity.class);
        assertEquals(loginClass.getName(), login.getComponent().getClassName());
        LoginAbstractActivity loginScreen = Robolectric.buildActivity(loginClass, login).setup().get();
        print(loginScreen);
        return loginScreen;
    }

    /** Starts the app from its launcher: the flavour's splash, then (on a new device) its welcome screen, shown. */
    public static Activity openWelcomeScreen() throws Exception {
        boolean impact = AllowedFeatures.isImpactBuild();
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
        assertEquals((impact ? ImpactSplashActivity.class : StartupActivity.class).getName(), splash.getComponent().getClassName());

        Activity startup = Robolectric.buildActivity(BaseStartupActivity.class.getClassLoader()
                .loadClass(splash.getComponent().getClassName()).asSubclass(BaseStartupActivity.class), splash).setup().get();
        // The splash waits 2 s and for the platform's post init, which runs on the worker thread.
        Intent next = nextStarted(startup);
        assertNotNull("the splash never went on", next);
        // A new device has nobody to log in yet: the welcome screen.
        Class<? extends Activity> welcomeClass = impact ? ImpactWelcomeActivity.class : WelcomeActivity.class;
        assertEquals(welcomeClass.getName(), next.getComponent().getClassName());
        Activity welcome = Robolectric.buildActivity(welcomeClass, next).setup().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertFalse(welcome.isFinishing());
        if (!impact) {
            assertNotNull("the welcome screen shows no logo", welcome.findViewById(R.id.largeLogo));
        }
        print(welcome);
        return welcome;
    }

    /**
     * Logs in on the login screen; logged in, it hands on to the nav menu's screen, which opens the main screen: gives
     * the intent of that.
     */
    public static Intent logIn(LoginAbstractActivity loginScreen, String user, String password) throws Exception {
        ((EditText) loginScreen.findViewById(R.id.edit_username)).setText(user);
        ((EditText) loginScreen.findViewById(R.id.edit_password)).setText(password);
        loginScreen.findViewById(R.id.login_button).performClick();

        Intent navMenu = nextStarted(loginScreen);
        assertNotNull("the login never went on", navMenu);
        assertEquals(NavMenuBlankActivity.class.getName(), navMenu.getComponent().getClassName());
        NavMenuBlankActivity blank = Robolectric.buildActivity(NavMenuBlankActivity.class, navMenu).setup().get();
        print(blank);
        Intent main = nextStarted(blank);
        assertNotNull("the nav menu opened no screen", main);
        return main;
    }

    /** The next activity that the given one started, waiting for the app's threads (up to 10 s). */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent next = null;
        // 10 s of the looper's time, at least 3 s of the clock's: the worker threads need the latter on a busy machine.
        for (int i = 0; i < 100 && next == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(30);
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    /** Prints what the screen shows: the text of each visible text view. */
    public static void print(Activity activity) {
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
