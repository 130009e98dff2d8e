/*
 * Runs an end-to-end check of push notifications against a backend that this class starts. A
 * static block builds the backend with one user, and the class hooks serve it before the tests and
 * stop it after. The test logs in and stores an SST token, a push farm name and a device
 * registration id. It then starts the push service and waits for the service to register. It
 * places a buy through the order screen and looks for a posted notification whose title starts
 * with the fill's text.
 */
package atws.screens.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import app.lorvavia.support.LorvaViaPlatformAccessor;
import atws.activity.launcher.LauncherActivityTest;
import atws.activity.main.RootContainerActivity;
import atws.activity.orders.OrderEditActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.screens.orders.OrderScreens;
import atws.shared.persistent.AppConfig;
import backendstub.Backend;
import com.ibpush.service.PushEvent;
import push.connection.SstAccessController;
import text.BigNumber;

/**
 * The push channel: with the push service farm set, the device's registration id and the SST token that the backend gave
 * (steps that no line of the app takes yet: the test takes them), the app's start of the service registers on the
 * backend, keeps the farm it answers, and shows the notification that it pushes for the user's fill.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.push.channel", qualifiers = "w360dp-h1800dp")
public class PushChannelTest {
    /**
     * Shared by every test in the class: built once when the class loads, served before the tests
     * and stopped after them.
     */
    private static final Backend BACKEND;

    static {
        // The constructor can throw IOException, which a static initializer cannot declare, so it
        // is wrapped; a failure here makes class loading fail with ExceptionInInitializerError.
        try {
            BACKEND = new Backend(0, Map.of("alice", "secret"));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @BeforeClass
    public static void startBackend() throws Exception {
        StandInTest.serve(BACKEND);
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        StandInTest.stopBackend();
    }

    @Test
    public void theFillOfABuyComesAsAPushNotification() throws Exception {
        RootContainerActivity main = LauncherActivityTest.openMainScreen("alice", "secret");
        // This line and the next two store the token, the farm and the registration id; all three
        // must be in place before the START event below.
        new SstAccessController().saveSstToken(new BigNumber(1, BACKEND.sst("alice")), "sst", 0L);
        AppConfig.instance.putString("IB_PUSH_SERVICE_FARM", "push1");
        new LorvaViaPlatformAccessor(main).putString("LastSentGcmRegistrationId", "device-registration-1");
        // The idle that follows gives the registration time to complete before the push state and
        // the stored farm are checked.
        TwsApp.instance().startOrStopIbPushService(PushEvent.START);
        StandInTest.idle(3000);
        assertEquals("registered", TwsApp.instance().getPushString("state"));
        // The farm kept after registration must equal "push1", the farm set before the start.
        assertEquals("push1", AppConfig.instance.getIbPushMsgsIds());

        // Buys 10 at a limit of 1000, so the notification to look for has a title starting with
        // "Bought 10 ".
        OrderEditActivity order = OrderScreens.openBuy(main, "265598");
        OrderScreens.type(order.findViewById(R.id.quantity_field), "10");
        OrderScreens.type(order.findViewById(R.id.price_label), "1000");
        OrderScreens.slide(order.findViewById(R.id.SliderTransmit));
        OrderScreens.accept(order);
        StandInTest.idle(4000);
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Collects the title extra of every posted notification; String.valueOf turns a missing
        // title into "null" instead of throwing, so such entries simply do not match.
        List<String> titles = shadowOf(manager).getAllNotifications().stream()
                .map(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))).collect(Collectors.toList());
        // A prefix match, so the price and symbol in the rest of the title do not affect the
        // result.
        assertTrue("no push notification of the fill: " + titles, titles.stream().anyMatch(t -> t.startsWith("Bought 10 ")));
    }
}
