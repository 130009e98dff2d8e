/*
 * Opens the portfolio as its own RootContainerActivity, using the intent of the nav menu item
 * keyed POTFOLIO_POSITIONS. It then runs the action of the page menu item whose automation id is
 * ManageTabs. The action must start PortfolioPagesEditActivity, which is opened from the intent
 * and must list Portfolio, Orders and Balances in its recycler view.
 */
package atws.screens.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import atws.activity.launcher.LauncherActivityTest;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.NavMenuConfigProvider;
import atws.activity.portfolio.edit.PortfolioPagesEditActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;

/** The portfolio page menu's manage tabs opens the editor of the portfolio's pages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.settings.portfoliotabs", qualifiers = "w360dp-h1800dp")
public class PortfolioTabsEditTest extends StandInTest {

    @Test
    public void manageTabsOpensThePagesEditor() throws Exception {
        RootContainerActivity main = openMainScreen();
        // The item map is built from the main screen. A missing key makes get return null, and the
        // getIntent call then throws instead of failing an assert.
        RootContainerActivity portfolio = open(RootContainerActivity.class,
                NavMenuConfigProvider.INSTANCE.buildItemsMap(main, false).get("POTFOLIO_POSITIONS").getIntent());
        // The page is reached through ConfigMenuHost, which supplies configItemsList for the menu
        // item lookup below.
        ConfigMenuHost page = (ConfigMenuHost) portfolio.fragment();
        PageConfigContext manageTabs = page.configItemsList().stream()
                .filter(item -> "ManageTabs".equals(item.getAutomationId())).findFirst().orElse(null);
        assertNotNull("no manage tabs in the page menu", manageTabs);
        manageTabs.getAction().run();
        Intent intent = LauncherActivityTest.nextStarted(portfolio);
        assertNotNull("manage tabs opened nothing", intent);
        assertEquals(PortfolioPagesEditActivity.class.getName(), intent.getComponent().getClassName());
        Activity editor = open(PortfolioPagesEditActivity.class, intent);
        // The editor lists the portfolio's pages, each a row of its list.
        RecyclerView list = editor.findViewById(R.id.recyclerView);
        assertNotNull("the editor has no list", list);
        assertTrue(texts(list).toString(), texts(list).containsAll(List.of("Portfolio", "Orders", "Balances")));
    }
}
