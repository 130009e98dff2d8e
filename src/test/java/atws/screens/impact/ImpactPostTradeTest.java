package atws.screens.impact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import atws.activity.launcher.LauncherActivityTest;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.orders.ImpactOrderEditActivity;
import atws.impact.orders.posttrade.ImpactPostTradeExperienceActivity;
import atws.screens.StandInTest;
import backendstub.Backend;

/**
 * In the impact build, a user allowed the post-order screen (erin, feature POST_ORDER_SCREEN; its setting is on by
 * default) buys: on the stand-in's answer the order entry closes and opens the impact post-trade screen, which the
 * registry names as the order status screen, showing the placed order's symbol and status.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.impact.posttrade", qualifiers = "w360dp-h1800dp")
public class ImpactPostTradeTest {
    @BeforeClass
    public static void startImpactBackendWithPostTrade() throws Exception {
        System.setProperty("impactBuild", "true");
        StandInTest.serve(new Backend(0, Map.of("erin", "pass321")).allow("erin", "POST_ORDER_SCREEN"));
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        StandInTest.stopBackend();
        System.clearProperty("impactBuild");
    }

    @Test
    public void aSubmitOpensThePostTradeScreen() throws Exception {
        RootContainerActivity root = LauncherActivityTest.openMainScreen("erin", "pass321");
        ImpactOrderEditActivity entry = ImpactOrderSubmitTest.buy(root, "5");
        for (int i = 0; i < 50 && !entry.isFinishing(); i++) {
            StandInTest.idle(100);
        }
        Intent intent = StandInTest.started(entry);
        assertNotNull("the submit opened no screen", intent);
        assertEquals(ImpactPostTradeExperienceActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getLongExtra("atws.act.order.orderId", 0) > 0);
        ImpactPostTradeExperienceActivity postTrade = StandInTest.open(ImpactPostTradeExperienceActivity.class, intent);
        TextView status = postTrade.findViewById(R.id.status);
        for (int i = 0; i < 50 && status.getText().length() == 0; i++) {
            StandInTest.idle(100);
        }
        // the order's symbol and status, and the button that closes the screen
        assertEquals(StandInTest.texts(postTrade).toString(), 3, StandInTest.texts(postTrade).size());
        assertEquals("Done", StandInTest.texts(postTrade).get(2));
    }
}
