package atws.screens;

import static atws.activity.launcher.LauncherActivityTest.nextStarted;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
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
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;

import backendstub.Backend;
import backendstub.WebPages;
import devicekeystore.AndroidKeyStoreStandIn;

/**
 * The base of a test class that runs the app against the backend's stand-in: for the class, the stand-in (user alice,
 * password secret) and its web pages listen on free local ports and the app's settings (backend, backend.web) point at
 * them; the device's key store is the in-memory one. Its helpers log in through the app's screens and open screens
 * as the app does.
 */
public abstract class StandInTest {
    private static Backend backend;
    private static WebPages web;

    @BeforeClass
    public static void startBackend() throws Exception {
        AndroidKeyStoreStandIn.install();
        backend = new Backend(0, Map.of("alice", "secret")).start();
        web = new WebPages(0).start();
        System.setProperty("backend", "127.0.0.1:" + backend.getPort());
        System.setProperty("backend.web", web.hostPort());
    }

    /**
     * Starts the given stand-in (its users and what it allows them) and its web pages, which serve from it, and points
     * the app's settings at both; a test class that logs in as another user calls it before its first login.
     */
    public static void serve(Backend users) throws Exception {
        AndroidKeyStoreStandIn.install();
        backend = users.start();
        web = new WebPages(0, backend).start();
        System.setProperty("backend", "127.0.0.1:" + backend.getPort());
        System.setProperty("backend.web", web.hostPort());
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.close();
        web.close();
        System.clearProperty("backend");
        System.clearProperty("backend.web");
    }

    /** The nav menu's screen that the login hands on to; a screen that collapses to it resumes it. */
    public static ActivityController<NavMenuBlankActivity> blank;

    /** Logs in from the launcher as alice: the main screen (the nav menu's screen stays behind it, stopped). */
    public static RootContainerActivity openMainScreen() throws Exception {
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
    public static Intent started(Activity screen) throws InterruptedException {
        Intent next = nextStarted(screen);
        if (next == null && screen.isFinishing()) {
            blank.start().resume();
            next = nextStarted(blank.get());
            blank.pause().stop();
        }
        return next;
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(1500);
        LauncherActivityTest.print(activity);
        return activity;
    }

    /**
     * Runs the main looper through the time, 100 ms at a time, giving the app's threads and the stand-in 30 ms of the
     * clock for each step (a loaded machine answers later).
     */
    public static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(30);
        }
    }

    /** Opens the contract search of the intent, searches the symbol and chooses the first contract found: the search. */
    public static QueryContractActivity choose(Intent searchIntent, String symbol) throws InterruptedException {
        QueryContractActivity search = open(QueryContractActivity.class, searchIntent);
        search.editor().setText(symbol);
        search.editor().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(2000);
        ((View) search.findViewById(R.id.item_txt).getParent()).performClick();
        idle(2000);
        return search;
    }

    /** The texts that the screen shows. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts that the view shows. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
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
