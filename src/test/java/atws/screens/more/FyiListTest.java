package atws.screens.more;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import atws.activity.launcher.LauncherActivityTest;
import atws.activity.main.RootContainerActivity;
import atws.activity.orders.OrderEditActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.screens.orders.OrderScreens;
import backendstub.Backend;
import backendstub.WebPages;
import devicekeystore.AndroidKeyStoreStandIn;

/**
 * A user whose sessions the backend allows FYI notifications (the stand-in's carol, feature bits FYI and APPLICANT, which the notifications page waits on) buys: the
 * notifications page from the nav menu lists the notification of the fill.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.more.fyilist", qualifiers = "w360dp-h1800dp")
public class FyiListTest {
    private static Backend backend;
    private static WebPages web;

    @BeforeClass
    public static void startBackendWithFyi() throws Exception {
        AndroidKeyStoreStandIn.install();
        backend = new Backend(0, Map.of("carol", "pass456")).allow("carol", "FYI", "APPLICANT").start();
        web = new WebPages(0, backend).start();
        System.setProperty("backend", "127.0.0.1:" + backend.getPort());
        System.setProperty("backend.web", web.hostPort());
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.close();
        web.close();
        System.clearProperty("backend");
        System.clearProperty("backend.web");
    }

    @Test
    public void theNotificationsListShowsTheFillOfABuy() throws Exception {
        RootContainerActivity main = LauncherActivityTest.openMainScreen("carol", "pass456");
        OrderEditActivity order = OrderScreens.openBuy(main, "265598");
        OrderScreens.type(order.findViewById(R.id.quantity_field), "10");
        OrderScreens.type(order.findViewById(R.id.price_label), "1000");
        OrderScreens.slide(order.findViewById(R.id.SliderTransmit));
        OrderScreens.accept(order);
        StandInTest.idle(3000);

        RootContainerActivity fyi = MoreScreens.openMenuEntry(main, "NOTIFICATIONS");
        StandInTest.idle(2000);
        List<String> texts = StandInTest.texts(fyi);
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Bought 10 ")));
    }
}
