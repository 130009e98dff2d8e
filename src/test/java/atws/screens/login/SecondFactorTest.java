package atws.screens.login;

import static atws.activity.launcher.LauncherActivityTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Map;

import app.bridge.ConnectionClient;
import atws.activity.launcher.LauncherActivityTest;
import atws.activity.login.AuthActivity;
import atws.activity.login.LoginAbstractActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.shared.activity.login.SelectAuthDialog;
import backendstub.AuthExchange;
import backendstub.Backend;
import com.connection.auth2.AuthCallbackBase;
import tokens.TokenChoice;

/**
 * A user with a second factor: after the password the login screen offers the user's security device (dialog 126,
 * SelectAuthDialog); chosen, the second-factor screen takes the code that the device computes from the backend's
 * challenge, and the login goes on to the nav menu's screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.login.secondfactor", qualifiers = "w360dp-h1800dp")
public class SecondFactorTest extends StandInTest {

    @BeforeClass
    public static void bobWithADevice() throws Exception {
        stopBackend();
        serve(new Backend(0, Map.of("bob", "pass123")).secondFactor("bob"));
    }

    @Test
    public void theChosenDeviceAnswersTheChallenge() throws Exception {
        LoginAbstractActivity login = LauncherActivityTest.openLoginScreen();
        AuthActivity code = codeScreen(login);
        ((EditText) code.findViewById(R.id.edit_auth_code)).setText(deviceCode());
        code.findViewById(R.id.button_submit).performClick();

        Intent navMenu = nextStarted(login);
        assertNotNull("the login never went on", navMenu);
        assertEquals(NavMenuBlankActivity.class.getName(), navMenu.getComponent().getClassName());
    }

    private static TokenChoice device;

    /**
     * Logs in as bob and chooses his device in the login screen's dialog 126: the second-factor screen that asks for the
     * device's code.
     */
    static AuthActivity codeScreen(LoginAbstractActivity login) throws Exception {
        ((EditText) login.findViewById(R.id.edit_username)).setText("bob");
        ((EditText) login.findViewById(R.id.edit_password)).setText("pass123");
        login.findViewById(R.id.login_button).performClick();
        for (int i = 0; i < 100 && !Integer.valueOf(126).equals(shadowOf(login).getLastShownDialogId()); i++) {
            idle(100);
        }
        assertEquals("no choice of second factor", Integer.valueOf(126), shadowOf(login).getLastShownDialogId());
        // Robolectric's showDialog(id, args) asks only onCreateDialog(id): the dialog is built as Android builds it, with
        // the args that LoginSubscription's LaunchAuthActivityState gives (the processor's choices).
        Bundle args = new Bundle();
        args.putSerializable("atws.auth.second_factor.list",
                new ArrayList<>(ConnectionClient.getInstance2().loginManager().authProcessor().getItems()));
        SelectAuthDialog choose = (SelectAuthDialog) login.onCreateDialog(126, args);
        choose.show();
        device = choose.adapter.getItem(0);
        assertTrue(device.getDisplayName(), device.getDisplayName().startsWith("Security device"));
        ListView list = choose.findViewById(R.id.auth_methods_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        Intent auth = nextStarted(login);
        assertNotNull("no second-factor screen", auth);
        return Robolectric.buildActivity(AuthActivity.class, auth).setup().get();
    }

    /** What the chosen security device shows for the backend's challenge (which it reads). */
    static String deviceCode() {
        String challenge = ((AuthCallbackBase) ConnectionClient.getInstance2().loginManager().authProcessor()).getChallenge();
        return AuthExchange.response(device.getId(), challenge);
    }
}
