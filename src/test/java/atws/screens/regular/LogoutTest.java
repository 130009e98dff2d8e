package atws.screens.regular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.activity.login.LoginActivity;
import control.ConnectionController;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/** Logout, from the main screen's nav menu: once confirmed, back to the login screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.regular.logout", qualifiers = "w360dp-h1800dp")
public class LogoutTest extends StandInTest {

    @Test
    public void logoutGoesBackToTheLoginScreen() throws Exception {
        RootContainerActivity root = openMainScreen();
        assertNull(Screens.clickMenu(root, "Logout"));
        // Robolectric's showDialog(id) asks only onCreateDialog(id), which the app leaves to the framework: the dialog
        // that the click asked for is shown the way Android shows it, through onCreateDialog(id, args).
        assertEquals(3, (int) shadowOf(root).getLastShownDialogId());
        AlertDialog confirm = (AlertDialog) root.onCreateDialog(3, new Bundle());
        confirm.show();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("Logout from account"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logged out, the app starts its login screen again.
        Intent restart = started(root);
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        assertFalse(ConnectionController.getInstance().getSubscriptionManager().isLoggedIn());
    }
}
