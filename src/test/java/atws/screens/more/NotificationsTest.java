package atws.screens.more;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.config.SettingsActivity;
import atws.activity.fyi.NotificationFragment;
import atws.activity.launcher.LauncherActivityTest;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.shared.app.BaseClient;
import atws.shared.ui.table.ScrollControlListView;

/**
 * The nav menu's notifications entry opens the notifications page (the logged-in session's: not the "please log in"
 * notice) with its list, whose data service the login's completion set up (the connection's logged-in setup); its
 * settings button opens the notification settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.more.notifications")
public class NotificationsTest extends StandInTest {

    @Test
    public void notificationsPageSettingsButtonOpensTheNotificationSettings() throws Exception {
        RootContainerActivity main = LauncherActivityTest.openMainScreen("alice", "secret");
        RootContainerActivity fyi = MoreScreens.openMenuEntry(main, "NOTIFICATIONS");
        assertTrue(fyi.fragment() instanceof NotificationFragment);
        assertNotNull("no notification list", MoreScreens.find(fyi.getWindow().getDecorView(), ScrollControlListView.class));
        assertNotNull("the login set up no notifications service", BaseClient.getInstance().getFyiHandler());

        fyi.findViewById(R.id.configure).performClick();
        SettingsActivity settings = MoreScreens.openStarted(fyi, SettingsActivity.class);
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) settings.getFragment();
        assertNotNull("no notification settings", page.findPreference("BEEP_FORTRADE"));
        assertTrue(MoreScreens.shows(settings, settings.getString(R.string.beep_for_trade)));
    }
}
