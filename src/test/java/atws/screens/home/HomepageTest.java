/*
 * Selects the first item of the main screen's bottom bar and checks that the homepage fragment is
 * shown. It then finds the page's WebView with a breadth-first walk of the view tree. Finally it
 * polls the web view's shadow until a URL has been recorded, and that URL must begin with the
 * homepage path on the host held in the backend.web system property. openMainScreen and idle come
 * from StandInTest, and the private find helper serves only this test.
 */
package atws.screens.home;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayDeque;
import java.util.List;

import atws.activity.homepage.HomepageFragment;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;

/**
 * The homepage from the main screen's bottom bar loads its web app from the URL that the login's descriptor files
 * (webapps.json, from the backend) name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.home", qualifiers = "w360dp-h1800dp")
public class HomepageTest extends StandInTest {

    @Test
    public void theHomepageLoadsItsWebAppFromTheDescriptorFiles() throws Exception {
        RootContainerActivity root = openMainScreen();
        BottomNavigationView bar = root.findViewById(R.id.bottomNavigation);
        Menu menu = bar.getMenu();
        // Item 0 is taken to be the homepage; if it is not, the fragment check below fails and its
        // message names the fragment that was shown instead.
        bar.setSelectedItemId(menu.getItem(0).getItemId());
        idle(1500);
        assertTrue(String.valueOf(root.fragment()), root.fragment() instanceof HomepageFragment);
        WebView page = find(root);
        assertNotNull("the homepage has no web view", page);
        String url = null;
        // The load happens some time after the screen opens, so this polls up to 50 times at 100
        // ms each, about five seconds in all, and stops at the first recorded URL.
        for (int i = 0; i < 50 && url == null; i++) {
            idle(100);
            url = shadowOf(page).getLastLoadedUrl();
        }
        assertNotNull("the homepage loaded no page", url);
        // The expected prefix is built from the backend.web property at run time, so the test
        // follows whatever host the backend was given.
        assertTrue(url, url.startsWith("http://" + System.getProperty("backend.web") + "/page/homepage"));
    }

    /**
     * Breadth-first from the decor view: the first WebView reached is returned, so a shallower web
     * view wins over a more deeply nested one, and null means the tree holds none.
     */
    private static WebView find(RootContainerActivity root) {
        ArrayDeque<View> views = new ArrayDeque<>(List.of(root.getWindow().getDecorView()));
        while (!views.isEmpty()) {
            View v = views.poll();
            if (v instanceof WebView) {
                return (WebView) v;
            }
            // The instanceof test sits in the loop condition, so a view that is not a group adds
            // no children.
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                views.add(((ViewGroup) v).getChildAt(i));
            }
        }
        return null;
    }
}
