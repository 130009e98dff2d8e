package atws.screens.impact;

import static atws.activity.launcher.LauncherActivityTest.nextStarted;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import atws.activity.launcher.LauncherActivityTest;
import atws.activity.login.LoginAbstractActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.app.R;
import backendstub.Backend;
import backendstub.WebPages;
import devicekeystore.AndroidKeyStoreStandIn;

/** What the screen tests of the impact flavour share: the stand-ins, the login, the screens started, the texts shown. */
abstract class ImpactScreens {
    /** The account of alice at the stand-in. */
    static final String ACCOUNT = "U2903040";
    private static Backend backend;
    private static WebPages web;
    /** The nav menu's screen that the login hands on to; a screen that collapses to it resumes it. */
    private static ActivityController<NavMenuBlankActivity> blank;

    @org.junit.BeforeClass
    public static void impactBuildAndBackend() throws Exception {
        System.setProperty("impactBuild", "true");
        AndroidKeyStoreStandIn.install();
        backend = new Backend(0, Map.of("alice", "secret")).start();
        web = new WebPages(0).start();
        System.setProperty("backend", "127.0.0.1:" + backend.getPort());
        System.setProperty("backend.web", web.hostPort());
    }

    @org.junit.AfterClass
    public static void stopBackend() throws Exception {
        backend.close();
        web.close();
        System.clearProperty("backend");
        System.clearProperty("backend.web");
        System.clearProperty("impactBuild");
    }

    /** Logs in from the launcher as alice: the main screen (the nav menu's screen stays behind it, stopped). */
    static RootContainerActivity openMainScreen() throws Exception {
        LoginAbstractActivity login = LauncherActivityTest.openLoginScreen();
        ((EditText) login.findViewById(R.id.edit_username)).setText("alice");
        ((EditText) login.findViewById(R.id.edit_password)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        Intent navMenu = nextStarted(login);
        assertNotNull("the login never went on", navMenu);
        blank = Robolectric.buildActivity(NavMenuBlankActivity.class, navMenu).setup();
        Intent main = nextStarted(blank.get());
        assertNotNull("the nav menu opened no screen", main);
        blank.pause().stop();
        return open(RootContainerActivity.class, main);
    }

    /** The intent that the screen started, or, when it finished back to the nav menu's screen, that one started. */
    static Intent started(Activity screen) throws InterruptedException {
        Intent next = nextStarted(screen);
        if (next == null && screen.isFinishing()) {
            blank.start().resume();
            next = nextStarted(blank.get());
            blank.pause().stop();
        }
        return next;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(1500);
        LauncherActivityTest.print(activity);
        return activity;
    }

    static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** The texts that the screen shows. */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
