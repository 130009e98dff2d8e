/*
 * Opens the main screen and clicks the Calendar and Trading assistant drawer entries by their
 * labels. For each, it checks that the entry starts its activity and that the activity, once
 * created, does not finish itself straight away.
 */
package atws.screens.nav;

import static atws.screens.regular.Screens.clickMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.calendar.CalendarActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.mta.MtaActivity;
import atws.app.TwsApp;
import atws.screens.StandInTest;

/** The drawer entries that DefaultNavMenu lays out beyond the pages: the calendar and the trading assistant open their screens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.nav.drawer", qualifiers = "w360dp-h2400dp")
public class DrawerEntriesTest extends StandInTest {

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        RootContainerActivity root = openMainScreen();
        Intent calendar = clickMenu(root, "Calendar");
        assertNotNull("the calendar entry opened nothing", calendar);
        assertEquals(CalendarActivity.class.getName(), calendar.getComponent().getClassName());
        // isFinishing catches a screen that closes itself during setup, which the check on the
        // intent alone would miss.
        assertFalse("the calendar closed", open(CalendarActivity.class, calendar).isFinishing());

        // The second entry is clicked on the same root, so the drawer must still work after the
        // first entry has started an activity.
        Intent mta = clickMenu(root, "Trading assistant");
        assertNotNull("the trading assistant entry opened nothing", mta);
        assertEquals(MtaActivity.class.getName(), mta.getComponent().getClassName());
        assertFalse("the trading assistant closed", open(MtaActivity.class, mta).isFinishing());
    }
}
