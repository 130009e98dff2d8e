package atws.activity.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import atws.activity.login.LoginAbstractActivity;
import atws.activity.login.LoginActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;

/**
 * The login screen refuses an empty user name before it connects (LoginActLogic.submitCredentials), and the
 * backend's refusal of a wrong password comes back to it as an error dialog; the user stays on the login screen.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own, as LauncherActivityTest has: this start's singletons stay here.
@Config(application = TwsApp.class, instrumentedPackages = "atws.activity.login")
public class LoginRefusedTest extends StandInTest {
    @Test
    public void emptyUserNameAndWrongPasswordAreRefused() throws Exception {
        LoginAbstractActivity login = LauncherActivityTest.openLoginScreen();
        ((EditText) login.findViewById(R.id.edit_password)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(login.getString(R.string.username_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.edit_username)).setText("alice");
        ((EditText) login.findViewById(R.id.edit_password)).setText("wrong");
        login.findViewById(R.id.login_button).performClick();
        String refused = "Invalid user name or password.";
        // The login's progress ("Connecting") shows first, then the backend's answer.
        for (int i = 0; i < 100 && !refused.equals(message(ShadowDialog.getLatestDialog())); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals(refused, message(ShadowDialog.getLatestDialog()));
        // The app shows its login screen again, nothing else.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertTrue(next == null || LoginActivity.class.getName().equals(next.getComponent().getClassName()));
    }

    private static String message(Dialog dialog) {
        TextView text = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }
}
