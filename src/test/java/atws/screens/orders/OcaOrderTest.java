package atws.screens.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.content.Intent;
import atws.activity.launcher.LauncherActivityTest;
import atws.activity.orders.OrderEditActivity;
import atws.activity.orders.oca.OneCancelsAnotherOrderActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import backendstub.Backend;

/**
 * A user whose sessions the backend allows one-cancels-all groups (dave, feature ONE_CANCELS_ALL): the new buy's order
 * entry shows the OCA button (the order rules allow stocks in a group), whose click previews the order at the stand-in
 * and, on its success, opens the OCA screen (with its Done button) for the group's sec types, with the order as the
 * group's parent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.orders.oca", qualifiers = "w360dp-h1800dp")
public class OcaOrderTest {
    @BeforeClass
    public static void startBackendWithOca() throws Exception {
        StandInTest.serve(new Backend(0, Map.of("dave", "pass789")).allow("dave", "ONE_CANCELS_ALL"));
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        StandInTest.stopBackend();
    }

    @Test
    public void theOcaButtonOpensTheOcaScreen() throws Exception {
        OrderEditActivity order = OrderScreens.openBuy(LauncherActivityTest.openMainScreen("dave", "pass789"), "265598");
        OrderScreens.shown(order.findViewById(R.id.ocaButton)).performClick();
        StandInTest.idle(2000);
        Intent next = StandInTest.started(order);
        assertNotNull(next);
        assertEquals(OneCancelsAnotherOrderActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("STK;OPT;FUT;FOP", next.getStringExtra("atws.form.selectcontract.companySearchSecTypes"));
        assertNotNull(app.orders.group.OcaGroup.getInstance().getParentOrder());
        OneCancelsAnotherOrderActivity group = StandInTest.open(OneCancelsAnotherOrderActivity.class, next);
        assertTrue(StandInTest.texts(group).toString(), StandInTest.texts(group).contains("Done"));
    }
}
