package atws.screens.login;

import static atws.activity.launcher.LauncherActivityTest.logIn;
import static atws.activity.launcher.LauncherActivityTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.launcher.LauncherActivityTest;
import atws.activity.login.LoginAbstractActivity;
import atws.activity.login.LoginActivity;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.screens.regular.Screens;

/**
 * The login screen that a logout starts logs in again: after a refused password (more than a second later, as the
 * login drops an attempt sooner than that), and after a logout from the nav menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.login.relogin", qualifiers = "w360dp-h1800dp")
public class ReloginTest extends StandInTest {

    @Test
    public void theLoginScreenThatALogoutStartsLogsInAgain() throws Exception {
        LoginAbstractActivity login = LauncherActivityTest.openLoginScreen();
        ((EditText) login.findViewById(R.id.edit_username)).setText("alice");
        ((EditText) login.findViewById(R.id.edit_password)).setText("wrong");
        login.findViewById(R.id.login_button).performClick();
        Intent again = nextStarted(login);
        // As on a phone, the new login screen (CLEAR_TOP) replaces the one on top.
        login.finish();
        RootContainerActivity root = logInAgain(again);

        assertEquals(null, Screens.clickMenu(root, "Logout"));
        AlertDialog confirm = (AlertDialog) root.onCreateDialog(3, new Bundle());
        confirm.show();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        logInAgain(started(root));
    }

    /** The login screen that the logout started, where alice logs in with her password: the main screen. */
    private static RootContainerActivity logInAgain(Intent next) throws Exception {
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        idle(1500);
        assertFalse("the login screen was refused", login.isFinishing());
        RootContainerActivity root = open(RootContainerActivity.class, logIn(login, "alice", "secret"));
        assertFalse(root.isFinishing());
        return root;
    }
}
