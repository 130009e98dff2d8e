/*
 * Logs in and checks that the first intent the main screen starts is the lens settings web app
 * screen. That screen must open without finishing, and the fragment nested in its own fragment
 * must have a view.
 */
package atws.screens.impact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.navigation.NavigationHub;
import atws.activity.account.AccountActivity;
import atws.activity.jaltavio.OrdersTradesFragment;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.lens.ImpactLensSettingsWebAppActivity;
import atws.impact.portfolio.ImpactPortfolioFragment;
import atws.impact.quotes.ImpactQuotesFragment;

/** The impact flavour's first login: the main screen hands on to the lens settings, a web app screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.impact.lens")
public class ImpactLensSettingsTest extends ImpactScreens {
    @Test
    public void firstLoginOpensTheLensSettings() throws Exception {
        RootContainerActivity root = openMainScreen();
        // This first started intent is the one the other impact tests discard with a bare
        // started(root) before reading their own intents.
        Intent settings = started(root);
        assertNotNull("the main screen opened no lens settings", settings);
        assertEquals(ImpactLensSettingsWebAppActivity.class.getName(), settings.getComponent().getClassName());
        ImpactLensSettingsWebAppActivity lens = open(ImpactLensSettingsWebAppActivity.class, settings);
        assertFalse(lens.isFinishing());
        // The page sits two levels down: the activity's fragment holds an inner fragment, and that
        // inner fragment carries the view.
        assertNotNull("the lens settings show no page", lens.fragment().getFragment().getView());
    }
}
