package atws.screens.regular;

import static atws.activity.launcher.LauncherActivityTest.nextStarted;
import static atws.screens.StandInTest.idle;
import static atws.screens.StandInTest.open;
import static atws.screens.StandInTest.started;
import static atws.screens.StandInTest.texts;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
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

/** What the screen tests of the regular flavour share: the stand-ins, the nav menu's clicks, the texts shown. */
public final class Screens {
    /** The account of alice at the stand-in. */
    static final String ACCOUNT = "U2903040";

    private Screens() {
    }



    /**
     * Opens the drawer of the screen and clicks the entry of that title: the intent that the click started, by the
     * screen itself or, when it collapses back to the nav menu's screen, by that one.
     */
    public static Intent clickMenu(Activity screen, String title) throws InterruptedException {
        View decor = screen.getWindow().getDecorView();
        DrawerLayout drawer = openDrawer(screen);
        View row = menuEntry(decor, title);
        assertNotNull("no menu entry " + title + " in " + texts(drawer), row);
        while (!row.hasOnClickListeners() && row.getParent() instanceof View) {
            row = (View) row.getParent();
        }
        row.performClick();
        return started(screen);
    }




    /** Opens the drawer that holds the screen's nav menu. */
    public static DrawerLayout openDrawer(Activity screen) throws InterruptedException {
        View drawer = screen.findViewById(R.id.nav_menu_recycler_view);
        while (!(drawer instanceof DrawerLayout)) {
            drawer = (View) drawer.getParent();
        }
        ((DrawerLayout) drawer).openDrawer(GravityCompat.START, false);
        idle(300);
        return (DrawerLayout) drawer;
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
    public static View find(View view, String text) {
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

    /**
     * Opens contract details of the contract: the intent of the app's opener (ContractDetailsOpener.createDetailsIntent),
     * handed on to the next-gen screen as ContractDetailsActivity2.openNextGenContractDetails hands it on.
     */
    public static Activity openContractDetails(Activity from, String conid, String secType) throws Exception {
        Intent details = new ContractDetailsOpener().createDetailsIntent(from, conid, secType);
        Intent intent = new Intent(from, NavigationHub.getLaunchIntents().getContractDetailsClass()).putExtras(details);
        Activity screen = open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        idle(1000);
        return screen;
    }

    /** The texts of the page that the main screen shows. */
    public static List<String> page(RootContainerActivity root) {
        return texts(((androidx.fragment.app.Fragment) root.fragment()).getView());
    }
}
