package resources;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.resources2.ResourceStrings;
import atws.app.R;

/**
 * The themes that the manifest and the code set (ThemeIds, the login and splash themes) carry the
 * AppCompat and Material attributes that the app's layouts need: the screen container with its
 * Material bottom navigation, and the authentication screen with AppCompat button styles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppThemesTest {

    @Test
    public void appThemesInflateMaterialAndAppCompatLayouts() {
        int[] themes = {ThemeIds.app_light, ThemeIds.app_dark, ThemeIds.impact_light, ThemeIds.impact_dark,
            ThemeIds.global_trader_light, R.style.Theme_ImpactBase_Light_GlobalTrader, R.style.Theme_IBKR_Login,
            R.style.Theme_ImpactBase_Light_HSBC_Login};
        // As TwsApp does at start: the app's views read their sizes through ResourceStrings.
        ResourceStrings.init(RuntimeEnvironment.getApplication());
        for (int theme : themes) {
            LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), theme));
            View container = inflater.inflate(R.layout.single_fragment, null);
            assertTrue(container.findViewById(R.id.bottomNavigation) instanceof BottomNavigationView);
            View auth = inflater.inflate(R.layout.auth_login, null);
            assertTrue(auth.findViewById(R.id.button_submit).getVisibility() == View.VISIBLE);
        }
    }
}
