/*
 * Checks that an OCA group built on the OCA screen is submitted together with its parent order.
 * The OCA screen runs under an ActivityController, so it can be paused and stopped while the
 * contract search and the child's order entry are in front, and then restarted. The child's slide
 * fills the OcaGroup singleton, which the test reads directly. The group's result reaches the
 * parent by hand through its shadow.
 */
package atws.screens.orders;

import static atws.screens.StandInTest.idle;
import static atws.screens.StandInTest.open;
import static atws.screens.StandInTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import android.content.Intent;
import android.widget.ListView;

import atws.activity.launcher.LauncherActivityTest;
import atws.activity.main.RootContainerActivity;
import atws.activity.orders.OrderEditActivity;
import atws.activity.orders.oca.OneCancelsAnotherOrderActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.screens.regular.Screens;
import atws.shared.util.RequestCodes;
import backendstub.Backend;

/**
 * A one-cancels-another group goes out with its parent: dave's buy opens the OCA screen from its OCA button, whose
 * add-buy button searches a second contract and opens its order entry as the group's order; that order's slide stages
 * it in the group, the OCA screen's Done hands the group back, and the parent's slide sends both orders, which the
 * orders page then lists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.orders.ocagroup", qualifiers = "w360dp-h1800dp")
public class OcaGroupSubmitTest {
    /**
     * The backend must be served before any test logs in; the login below uses the same user and
     * password given here.
     */
    @BeforeClass
    public static void startBackendWithOca() throws Exception {
        // allow grants the user the ONE_CANCELS_ALL feature that the OCA flow depends on.
        StandInTest.serve(new Backend(0, Map.of("dave", "pass789")).allow("dave", "ONE_CANCELS_ALL"));
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        // Stops the backend so the next test class can serve its own.
        StandInTest.stopBackend();
    }

    @Test
    public void theGroupsOrderGoesOutWithItsParent() throws Exception {
        RootContainerActivity root = LauncherActivityTest.openMainScreen("dave", "pass789");
        OrderEditActivity parent = OrderScreens.openBuy(root, "265598");
        // Quantity 10 at limit 1, far below the price, so the parent stays working.
        OrderScreens.type(parent.findViewById(R.id.quantity_field), "10");
        OrderScreens.type(parent.findViewById(R.id.price_label), "1");
        parent.findViewById(R.id.ocaButton).performClick();
        // The OCA click previews the order first, so the OCA screen's intent only appears after
        // the backend answers.
        idle(2000);
        Intent groupIntent = started(parent);
        assertNotNull("no OCA screen", groupIntent);
        // setup runs create, start and resume; the controller is kept so the screen's lifecycle
        // can be moved later.
        ActivityController<OneCancelsAnotherOrderActivity> group = Robolectric.buildActivity(OneCancelsAnotherOrderActivity.class, groupIntent).setup();
        idle(1500);

        group.get().findViewById(R.id.oca_add_buy).performClick();
        idle(500);
        Intent searchIntent = started(group.get());
        assertNotNull("no contract search", searchIntent);
        // Pauses and stops the OCA screen, as Android does when the search covers it.
        group.pause().stop();
        QueryContractActivity search = StandInTest.choose(searchIntent, "AAPL");
        Intent childIntent = started(search);
        assertNotNull("the search opened no order entry", childIntent);
        OrderEditActivity child = open(OrderEditActivity.class, childIntent);
        OrderScreens.type(child.findViewById(R.id.quantity_field), "5");
        OrderScreens.type(child.findViewById(R.id.price_label), "1");
        // Inside a group, the slide and the accepted dialog stage the child in the group instead
        // of sending it, which the count of one child below checks.
        OrderScreens.slide(child.findViewById(R.id.SliderTransmit));
        OrderScreens.accept(child);
        idle(2000);
        assertEquals(1, app.orders.group.OcaGroup.getInstance().getChildOrderList().size());

        // Brings the OCA screen back to the front so it shows the staged child before Done is
        // pressed.
        group.restart().start().resume();
        idle(1500);
        group.get().findViewById(R.id.btnDone).performClick();
        idle(500);
        // Done sets OCA_RESULT rather than RESULT_OK, and the parent receives the result under
        // that same code.
        assertEquals(RequestCodes.OCA_RESULT, shadowOf(group.get()).getResultCode());
        shadowOf(parent).receiveResult(groupIntent, RequestCodes.OCA_RESULT, shadowOf(group.get()).getResultIntent());
        idle(1000);

        // the quick trade warning, accepted for the group's order, is not asked again
        OrderScreens.slide(parent.findViewById(R.id.SliderTransmit));
        idle(2000);
        Screens.clickMenu(root, "Orders and trades");
        idle(2000);
        ListView list = root.findViewById(R.id.live_orders_list);
        // Two rows, the parent and its child; the message prints the page so a failure shows what
        // was listed.
        assertEquals(Screens.page(root).toString(), 2, list.getCount());
    }
}
