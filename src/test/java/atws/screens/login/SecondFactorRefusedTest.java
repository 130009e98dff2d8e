/*
 * Checks that a second-factor code that differs from the device's answer is refused. It reuses
 * SecondFactorTest's helpers to reach the code screen and to compute the right code from the
 * backend's challenge. It then submits a different code and expects the refusal dialog, at most a
 * new login screen, and no logged-in subscription.
 */
package atws.screens.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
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
import atws.activity.login.AuthActivity;
import atws.activity.login.LoginAbstractActivity;
import atws.activity.login.LoginActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import backendstub.Backend;
import control.ConnectionController;

/** A code that is not the security device's answer to the challenge is refused: the login screen shows the refusal. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.login.secondfactorrefused", qualifiers = "w360dp-h1800dp")
public class SecondFactorRefusedTest extends StandInTest {

    @BeforeClass
    public static void bobWithADevice() throws Exception {
        stopBackend();
        // Bob gets a security device, so his password login goes on to the choice of second
        // factor.
        serve(new Backend(0, Map.of("bob", "pass123")).secondFactor("bob"));
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception {
        LoginAbstractActivity login = LauncherActivityTest.openLoginScreen();
        AuthActivity code = SecondFactorTest.codeScreen(login);
        // Adds one to the right code, wraps at a million and pads to six digits, so the wrong code
        // always differs and keeps the code's length. For example 012345 becomes 012346, and
        // 999999 becomes 000000.
        String wrong = String.format("%06d", (Integer.parseInt(SecondFactorTest.deviceCode()) + 1) % 1_000_000);
        ((EditText) code.findViewById(R.id.edit_auth_code)).setText(wrong);
        code.findViewById(R.id.button_submit).performClick();
        String refused = "Invalid security code.";
        // Polls at most 100 rounds of idle(100) until the latest showing dialog carries the
        // refusal text.
        for (int i = 0; i < 100 && !refused.equals(message(ShadowDialog.getLatestDialog())); i++) {
            idle(100);
        }
        assertEquals(refused, message(ShadowDialog.getLatestDialog()));
        // The app shows its login screen again, nothing else.
        android.content.Intent next = org.robolectric.Shadows.shadowOf(login).getNextStartedActivity();
        assertTrue(next == null || LoginActivity.class.getName().equals(next.getComponent().getClassName()));
        // The refused code must leave the subscription manager logged out, not only show the
        // message.
        assertEquals(false, ConnectionController.getInstance().getSubscriptionManager().isLoggedIn());
    }

    private static String message(Dialog dialog) {
        // Gives null for no dialog, a dismissed dialog or one without the android.R.id.message
        // view, so polling waits instead of throwing.
        TextView text = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }
}
