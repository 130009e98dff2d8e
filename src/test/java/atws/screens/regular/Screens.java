package atws.screens.regular;

import static atws.activity.launcher.LauncherActivityTest.nextStarted;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import android.widget.EditText;

import org.robolectric.android.controller.ActivityController;

import app.contracts.ContractDetailsOpener;
import app.navigation.NavigationHub;
import atws.activity.launcher.LauncherActivityTest;
import atws.activity.login.LoginAbstractActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.app.R;
import backendstub.Backend;
import backendstub.WebPages;
import devicekeystore.AndroidKeyStoreStandIn;

/** What the screen tests of the regular flavour share: the stand-ins, the nav menu's clicks, the texts shown. */
final class Screens {
    /** The account of alice at the stand-in. */
    static final String ACCOUNT = "U2903040";
    static Backend backend;
    static WebPages web;

    private Screens() {
    }

    static void startBackend() throws Exception {
        AndroidKeyStoreStandIn.install();
        backend = new Backend(0, Map.of("alice", "secret")).start();
        web = new WebPages(0).start();
        System.setProperty("backend", "127.0.0.1:" + backend.getPort());
        System.setProperty("backend.web", web.hostPort());
    }

    static void stopBackend() throws Exception {
        backend.close();
        web.close();
        System.clearProperty("backend");
        System.clearProperty("backend.web");
    }

    /** The nav menu's screen that the login hands on to; a screen that collapses to it resumes it. */
    static ActivityController<NavMenuBlankActivity> blank;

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

    /**
     * Opens the drawer of the screen and clicks the entry of that title: the intent that the click started, by the
     * screen itself or, when it collapses back to the nav menu's screen, by that one.
     */
    static Intent clickMenu(Activity screen, String title) throws InterruptedException {
        View decor = screen.getWindow().getDecorView();
        RecyclerView menu = screen.findViewById(R.id.nav_menu_recycler_view);
        View drawer = menu;
        while (!(drawer instanceof DrawerLayout)) {
            drawer = (View) drawer.getParent();
        }
        ((DrawerLayout) drawer).openDrawer(GravityCompat.START, false);
        idle(300);
        View row = menuEntry(decor, title);
        assertNotNull("no menu entry " + title + " in " + texts(drawer), row);
        while (!row.hasOnClickListeners() && row.getParent() instanceof View) {
            row = (View) row.getParent();
        }
        row.performClick();
        return started(screen);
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
        return activity;
    }

    static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** The shown entry of the nav menu with exactly that text. */
    private static View menuEntry(View view, String title) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == R.id.nav_menu_recycler_view) {
            return find(view, title);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = menuEntry(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown view with exactly that text. */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts that the view shows. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /**
     * Opens contract details of the contract: the intent of the app's opener (ContractDetailsOpener.createDetailsIntent),
     * handed on to the next-gen screen as ContractDetailsActivity2.openNextGenContractDetails hands it on.
     */
    static Activity openContractDetails(Activity from, String conid, String secType) throws Exception {
        Intent details = new ContractDetailsOpener().createDetailsIntent(from, conid, secType);
        Intent intent = new Intent(from, NavigationHub.getLaunchIntents().getContractDetailsClass()).putExtras(details);
        Activity screen = open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        idle(1000);
        return screen;
    }

    /** The texts of the page that the main screen shows. */
    static List<String> page(RootContainerActivity root) {
        return texts(((androidx.fragment.app.Fragment) root.fragment()).getView());
    }

    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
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
