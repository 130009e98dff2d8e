/*
 * Checks that a submit by an account granted the post-order screen closes the order entry and
 * hands on to the post-trade screen. A backend that grants that feature is served once for the
 * class. The test logs in as that account, buys 7 at limit 1, slides and accepts. It then reads
 * the intent the order entry started, opens that screen from it, and checks the order's submitted
 * status in its texts.
 */
package atws.screens.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import atws.activity.launcher.LauncherActivityTest;
import atws.activity.orders.OrderEditActivity;
import atws.activity.orders.PostTradeExperienceActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import backendstub.Backend;

/**
 * A user allowed the post-order screen (erin, feature POST_ORDER_SCREEN; its setting is on by default) buys: on the
 * stand-in's answer the order entry closes and opens the post-trade screen, which shows the working order's status.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.orders.posttrade", qualifiers = "w360dp-h1800dp")
public class PostTradeTest extends StandInTest {
    /**
     * Runs once before the test, so the backend that grants the feature is already serving when
     * the login happens.
     */
    @BeforeClass
    public static void startBackendWithPostTrade() throws Exception {
        // The map gives the account's password; allow grants it the POST_ORDER_SCREEN feature that
        // the post-order screen depends on.
        serve(new Backend(0, Map.of("erin", "pass321")).allow("erin", "POST_ORDER_SCREEN"));
    }

    @Test
    public void aSubmitOpensThePostTradeScreen() throws Exception {
        // Logs in as the granted account rather than through the default openMainScreen.
        OrderEditActivity order = OrderScreens.openBuy(LauncherActivityTest.openMainScreen("erin", "pass321"), "265598");
        OrderScreens.type(order.findViewById(R.id.quantity_field), "7");
        OrderScreens.type(order.findViewById(R.id.price_label), "1");
        OrderScreens.slide(order.findViewById(R.id.SliderTransmit));
        OrderScreens.accept(order);
        idle(2000);
        // The intent the order entry started after the answer; null means the submit opened no
        // screen.
        Intent intent = started(order);
        assertNotNull("the submit opened no screen", intent);
        assertEquals(PostTradeExperienceActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric starts no activity on its own, so the post-trade screen is opened from the
        // captured intent.
        PostTradeExperienceActivity postTrade = open(PostTradeExperienceActivity.class, intent);
        idle(2000);
        assertFalse(postTrade.isFinishing());
        assertTrue(texts(postTrade).toString(), texts(postTrade).contains("Order has status: Submitted"));
    }
}
