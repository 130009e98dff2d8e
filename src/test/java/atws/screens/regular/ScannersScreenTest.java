/*
 * Opens the main screen, picks Scanners from its nav menu and checks the result. The root screen
 * must swap in ScannersListFragment in place, and for a user without scanners its list must hold
 * only the section header, with a visible add button.
 */
package atws.screens.regular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;

/** The scanners page, from the main screen's nav menu. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.regular.scanners", qualifiers = "w360dp-h1800dp")
public class ScannersScreenTest extends StandInTest {

    @Test
    public void scannersOpenFromTheNavMenu() throws Exception {
        RootContainerActivity root = openMainScreen();
        // clickMenu hands back what the click started, so null expects the menu to switch the main
        // screen's fragment rather than open another activity.
        assertNull(Screens.clickMenu(root, "Scanners"));
        idle(1000);
        assertEquals("ScannersListFragment", root.fragment().getClass().getSimpleName());
        assertNotNull(root.findViewById(R.id.list));
        // No scanners of this user yet: the list holds the scanners section's header alone, and its add button.
        ListView list = root.findViewById(R.id.list);
        // Footer views are subtracted because the adapter's count includes them, so the 1 left is
        // the header row alone; each scanner row would raise it.
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertNotNull(Screens.find(list, root.getString(R.string.scanners_section_title)));
        assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(R.id.add_button).getVisibility());
    }
}
