package atws.screens.impact;

import static atws.screens.regular.Screens.clickMenu;
import static atws.screens.regular.Screens.find;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.config.SettingsActivity;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.account.details.AccountDetailsActivity;
import atws.impact.setting.ImpactMainSettingsFragment;

/** The impact flavour's navigation menu: its settings page, whose rows open their settings screens, and its
 * account summary, which opens the account details. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.impact.setting")
public class ImpactMenuTest extends ImpactScreens {
    @Test
    public void menuOpensTheSettings() throws Exception {
        RootContainerActivity root = openMainScreen();
        // the first login's lens settings (ImpactLensSettingsTest)
        started(root);

        // the settings entry is the menu's last
        RecyclerView menu = root.findViewById(R.id.nav_menu_recycler_view);
        menu.scrollToPosition(menu.getAdapter().getItemCount() - 1);
        // the main screen switches to the settings page in place
        assertNull(clickMenu(root, "Settings"));
        idle(500);
        assertTrue(root.fragment() instanceof ImpactMainSettingsFragment);
        assertTrue(texts(root).toString(), texts(root).contains("Display"));

        // a row opens its settings screen
        View row = find(root.getWindow().getDecorView(), "Display");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        Intent display = started(root);
        assertNotNull("the display row opened nothing", display);
        SettingsActivity screen = open(SettingsActivity.class, display);
        assertNotNull("the display settings show nothing", screen.fragment().getView());

        // the account summary at the menu's top opens the account details
        menu.scrollToPosition(0);
        Intent accountSummary = clickMenu(root, ACCOUNT);
        assertNotNull("the account summary opened nothing", accountSummary);
        AccountDetailsActivity details = open(AccountDetailsActivity.class, accountSummary);
        assertTrue(texts(details).toString(), texts(details).contains(ACCOUNT));
    }
}
