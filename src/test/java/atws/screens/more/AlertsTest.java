/*
 * Logs in, opens the alerts page from its nav menu entry, and taps its add button. The started
 * editor must have a name field and must show the connection's current account id as one of its
 * visible texts.
 */
package atws.screens.more;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.alerts.AlertEditActivity;
import atws.activity.alerts.AlertsListFragment;
import atws.activity.launcher.LauncherActivityTest;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import control.ConnectionController;

/** The nav menu's alerts entry opens the alerts page; its add button opens the alert editor for the login's account. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.more.alerts")
public class AlertsTest extends StandInTest {

    @Test
    public void alertsPageAddButtonOpensTheAlertEditorForTheAccount() throws Exception {
        RootContainerActivity main = LauncherActivityTest.openMainScreen("alice", "secret");
        RootContainerActivity alerts = MoreScreens.openMenuEntry(main, "ALERTS");
        assertTrue(alerts.fragment() instanceof AlertsListFragment);

        alerts.findViewById(R.id.addFAB).performClick();
        // openStarted fails unless the started intent names AlertEditActivity exactly.
        AlertEditActivity editor = MoreScreens.openStarted(alerts, AlertEditActivity.class);
        assertNotNull("the editor has no name field", editor.findViewById(R.id.name));
        // Its account chooser shows the account that the login selected.
        String account = ConnectionController.getInstance().currentAccount().getAccountId();
        // shows matches only a whole text of a visible TextView, so the id must stand alone in a
        // view and not be part of a longer label.
        assertTrue("the editor doesn't show the account " + account, MoreScreens.shows(editor, account));
    }
}
