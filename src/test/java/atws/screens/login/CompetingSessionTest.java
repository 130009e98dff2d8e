package atws.screens.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import atws.activity.launcher.LauncherActivityTest;
import atws.activity.login.LoginAbstractActivity;
import atws.activity.login.LoginActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import backendstub.Backend;

/** A user logged in on another device: the backend's notice of the competing session ends the login on the login screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.login.competing", qualifiers = "w360dp-h1800dp")
public class CompetingSessionTest extends StandInTest {

    @BeforeClass
    public static void bobLoggedInElsewhere() throws Exception {
        // The backend already running is stopped first, so this class logs in against the one that
        // knows bob's competing session.
        stopBackend();
        serve(new Backend(0, Map.of("bob", "pass123")).competing("bob"));
    }

    @Test
    public void theCompetingSessionsNoticeIsShown() throws Exception {
        LoginAbstractActivity login = LauncherActivityTest.openLoginScreen();
        ((EditText) login.findViewById(R.id.edit_username)).setText("bob");
        ((EditText) login.findViewById(R.id.edit_password)).setText("pass123");
        login.findViewById(R.id.login_button).performClick();
        String notice = login.getString(R.string.DISCONNECTED_BY_CONCURRENT_SESSION);
        // Polls at most 100 rounds of idle(100) and stops as soon as the notice is showing, so a
        // slow backend reply does not fail the assertion below.
        for (int i = 0; i < 100 && !notice.equals(message(ShadowDialog.getLatestDialog())); i++) {
            idle(100);
        }
        assertEquals(notice, message(ShadowDialog.getLatestDialog()));
        Intent next = shadowOf(login).getNextStartedActivity();
        // No started screen, or a fresh LoginActivity, both count as staying on the login screen;
        // any other started activity means the login went on.
        assertTrue(next == null || LoginActivity.class.getName().equals(next.getComponent().getClassName()));
    }

    private static String message(Dialog dialog) {
        // Gives null for no dialog, a dismissed dialog or one without the android.R.id.message
        // view, so the polling loop keeps waiting instead of throwing.
        TextView text = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }
}
