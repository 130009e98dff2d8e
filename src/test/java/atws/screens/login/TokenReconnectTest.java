package atws.screens.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.main.RootContainerActivity;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import backendstub.Backend;
import com.connection.connect.Connection;
import control.ConnectionController;

/**
 * Stored tokens: after alice's password login the app keeps its soft token (the session key of the exchange); when the
 * stand-in drops the connection, the app connects again and logs in with that token (the header's token mask asks for
 * it), not with the password, which has changed at the stand-in meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.login.token", qualifiers = "w360dp-h1800dp")
public class TokenReconnectTest extends StandInTest {
    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        serve(backend = new Backend(0, Map.of("alice", "secret")));
    }

    @Test
    public void aDroppedConnectionLogsInAgainWithTheSoftToken() throws Exception {
        RootContainerActivity root = openMainScreen();
        ConnectionController controller = ConnectionController.getInstance();
        Connection dropped = controller.getConnection();
        backend.password("alice", "changed");
        backend.drop("alice");
        for (int i = 0; i < 40 && (controller.getConnection() == dropped || !controller.isLoggedIn()); i++) {
            idle(500);
        }
        assertNotSame(dropped, controller.getConnection());
        assertTrue("logged in again", controller.isLoggedIn());
        assertFalse(root.isFinishing());
    }
}
