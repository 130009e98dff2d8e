package atws.screens.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import atws.activity.launcher.LauncherActivityTest;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.NavMenuConfigProvider;
import atws.activity.navmenu.NavMenuItemDescriptor;

/**
 * What the tests of these screens share: the backend and web pages' stand-ins (one per test class, which logs in
 * once: a second login in the same sandbox finds the app's start already done), and opening a screen as the app
 * starts it.
 */
final class MoreScreens {

    private MoreScreens() {
    }

    /** Opens the screen of the nav menu's entry of that key, as the drawer's click starts it. */
    static RootContainerActivity openMenuEntry(RootContainerActivity main, String key) {
        NavMenuItemDescriptor entry = NavMenuConfigProvider.INSTANCE.buildItemsMap(main, false).get(key);
        assertNotNull("no menu entry " + key, entry);
        return open(RootContainerActivity.class, entry.getIntent());
    }

    /** Opens the activity that the given one started, which must be of that type. */
    static <T extends Activity> T openStarted(Activity from, Class<T> type) throws InterruptedException {
        Intent intent = LauncherActivityTest.nextStarted(from);
        assertNotNull(from.getClass().getSimpleName() + " started nothing", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /** Builds and shows the activity of that intent; prints its texts. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(type.getSimpleName() + " finished", screen.isFinishing());
        LauncherActivityTest.print(screen);
        return screen;
    }

    /** The URL that the screen's web page loaded, waiting for the app's threads (up to 10 s); null when none. */
    static String loadedUrl(Activity screen) throws InterruptedException {
        WebView page = find(screen.getWindow().getDecorView(), WebView.class);
        assertNotNull(screen.getClass().getSimpleName() + " has no web view", page);
        String url = null;
        for (int i = 0; i < 100 && url == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
            url = shadowOf(page).getLastLoadedUrl();
        }
        return url;
    }

    /** The first view of that type in the tree (depth first), or null. */
    static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether a visible text view of the screen shows exactly that text. */
    static boolean shows(Activity screen, String text) {
        return findText(screen.getWindow().getDecorView(), text) != null;
    }

    private static TextView findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
