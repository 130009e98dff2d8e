package atws.screens.money;

import static atws.activity.launcher.LauncherActivityTest.nextStarted;
import static atws.screens.StandInTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import atws.screens.StandInTest;

/** What the tests of the account and money screens share: opening the screen that a screen started, its web page. */
final class Money {

    private Money() {
    }

    /** Opens the activity that the given one started, which must be of that type. */
    static <T extends Activity> T openStarted(Activity from, Class<T> type) throws InterruptedException {
        Intent intent = nextStarted(from);
        assertNotNull(from.getClass().getSimpleName() + " started nothing", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return StandInTest.open(type, intent);
    }

    /** The URL that the screen's web view loaded, waiting for the app's threads (up to 5 s). */
    static String loadedUrl(Activity screen) throws InterruptedException {
        WebView page = find(screen.getWindow().getDecorView());
        assertNotNull(screen.getClass().getSimpleName() + " has no web view", page);
        String url = null;
        for (int i = 0; i < 50 && url == null; i++) {
            idle(100);
            url = shadowOf(page).getLastLoadedUrl();
        }
        return url;
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
