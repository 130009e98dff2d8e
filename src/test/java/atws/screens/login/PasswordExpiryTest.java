package atws.screens.login;

import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import backendstub.Backend;
import com.connection.connect.Connection;
import control.ConnectionController;

/**
 * A password about to expire: alice's password expires in 3 days at the stand-in. Her reconnects log in with the soft
 * token; the second one's resume message carries its short hash (TOKEN_HASHES, allowed to her; the token mask of the
 * login before asks for it), by which the stand-in knows her and puts the expiry in the protocol header, and the screen
 * shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.login.expiry", qualifiers = "w360dp-h1800dp")
public class PasswordExpiryTest extends StandInTest {
    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        serve(backend = new Backend(0, Map.of("alice", "secret")).allow("alice", "TOKEN_HASHES").expiring("alice", 3));
    }

    @Test
    public void aReconnectShowsTheDaysLeft() throws Exception {
        RootContainerActivity root = openMainScreen();
        String expected = root.getString(R.string.YOUR_PWD_WILL_EXPIRE, "3");
        ConnectionController controller = ConnectionController.getInstance();
        for (int drop = 0; drop < 2; drop++) {
            Connection dropped = controller.getConnection();
            backend.drop("alice");
            for (int i = 0; i < 40 && (controller.getConnection() == dropped || !controller.isLoggedIn()); i++) {
                idle(500);
            }
        }
        for (int i = 0; i < 40 && !shown(expected); i++) {
            idle(250);
        }
        assertTrue("the expiry is shown", shown(expected));
    }

    private static boolean shown(String text) {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && texts(d.getWindow().getDecorView()).contains(text));
    }
}
