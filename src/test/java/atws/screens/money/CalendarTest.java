package atws.screens.money;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.calendar.CalendarActivity;
import atws.activity.main.RootContainerActivity;
import atws.app.TwsApp;
import atws.screens.StandInTest;

/**
 * The trade launchpad's event calendar tool (CalendarActivity.startCalendarActivity; the stand-in sends no allowed
 * features, so the toolbox doesn't offer it) opens the calendar, whose web app loads its page from the broker's web
 * server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.money.calendar", qualifiers = "w360dp-h1800dp")
public class CalendarTest extends StandInTest {

    @Test
    public void calendarLoadsItsPageFromTheWebServer() throws Exception {
        RootContainerActivity root = openMainScreen();
        CalendarActivity.startCalendarActivity(root);
        CalendarActivity calendar = Money.openStarted(root, CalendarActivity.class);
        String url = Money.loadedUrl(calendar);
        assertNotNull("the calendar loaded no page", url);
        assertTrue(url, url.startsWith("http://" + System.getProperty("backend.web") + "/") && url.contains("calendar"));
    }
}
