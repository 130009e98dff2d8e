/*
 * Selects the bottom bar's entry at index 2 to open the trade launchpad. It then checks that the
 * same entry now reads SEARCH and that selecting it again starts the search activity named by
 * NavigationHub's launch intents.
 */
package atws.screens.nav;

import static org.junit.Assert.assertEquals;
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
import atws.activity.main.RootContainerActivity;
import atws.activity.tradelaunchpad.TwsTradeLaunchpadFragment;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;

/** The bottom bar's trade entry: the trade launchpad, while which the entry turns into the search, which opens the contract search. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.nav.bottomsearch", qualifiers = "w360dp-h1800dp")
public class BottomBarSearchTest extends StandInTest {

    @Test
    public void tradeEntryTurnsIntoTheSearch() throws Exception {
        RootContainerActivity root = openMainScreen();
        BottomNavigationView bar = root.findViewById(R.id.bottomNavigation);
        bar.setSelectedItemId(bar.getMenu().getItem(2).getItemId());
        idle(1500);
        // Selecting the entry may either start a new RootContainerActivity or swap the fragment in
        // place. Both cases pass: the test opens the started intent when there is one and
        // otherwise stays on root.
        Intent trade = started(root);
        RootContainerActivity launchpad = trade != null ? open(RootContainerActivity.class, trade) : root;
        assertTrue(String.valueOf(launchpad.fragment()), launchpad.fragment() instanceof TwsTradeLaunchpadFragment);
        // The bar is looked up again because the launchpad may be a different activity with its
        // own bar.
        bar = launchpad.findViewById(R.id.bottomNavigation);
        Menu menu = bar.getMenu();
        // The entry is found by position 2 rather than by id or title, since its title changes
        // while the launchpad is shown.
        assertEquals(launchpad.getString(R.string.SEARCH), menu.getItem(2).getTitle().toString());
        bar.setSelectedItemId(menu.getItem(2).getItemId());
        idle(1500);
        Intent search = started(launchpad);
        assertNotNull("the search opened nothing", search);
        assertEquals(NavigationHub.getLaunchIntents().getSearchActivity().getName(), search.getComponent().getClassName());
    }
}
