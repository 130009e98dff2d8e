package atws.screens.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import atws.activity.fyi.NotificationFragment;
import atws.activity.launcher.LauncherActivityTest;
import atws.activity.main.RootContainerActivity;
import atws.activity.orders.OrderEditActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.screens.orders.OrderScreens;
import atws.shared.fyi.FyiTableRow;
import atws.shared.fyi.WebViewDialog;
import atws.shared.ui.table.ScrollControlListView;
import backendstub.Backend;

/**
 * A user whose sessions the backend allows FYI notifications (the stand-in's carol, feature bits FYI and APPLICANT, which
 * the notifications page waits on) buys: the notifications page from the nav menu lists the notification of the fill;
 * a tap on its row opens it on its text, its More button shows the full text that the backend gives in a dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.more.fyilist", qualifiers = "w360dp-h1800dp")
public class FyiListTest {
    @BeforeClass
    public static void startBackendWithFyi() throws Exception {
        StandInTest.serve(new Backend(0, Map.of("carol", "pass456")).allow("carol", "FYI", "APPLICANT"));
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        StandInTest.stopBackend();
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

        ScrollControlListView list = MoreScreens.find(fyi.getWindow().getDecorView(), ScrollControlListView.class);
        // a notification for the row that arrives on the open page (after the list's first auto-expand) opens it
        Bundle push = new Bundle();
        push.putString("atws.fyi.log_id", ((FyiTableRow) list.getItemAtPosition(0)).getItem().getId());
        ((NotificationFragment) fyi.fragment()).fyiUpdateArrived(push);
        StandInTest.idle(2000);
        texts = StandInTest.texts(fyi);
        assertTrue("the notified row shows no text: " + texts, texts.stream().anyMatch(t -> t.startsWith("Bought 10 ") && t.contains(" in account ")));

        list.getChildAt(0).findViewById(R.id.FYI_ROW).performClick();
        StandInTest.idle(1000);
        texts = StandInTest.texts(fyi);
        assertTrue("the tapped row shows no text: " + texts, texts.stream().anyMatch(t -> t.startsWith("Bought 10 ") && t.contains(" in account ")));

        list.getChildAt(0).findViewById(R.id.more_button).performClick();
        StandInTest.idle(2000);
        assertEquals("the full text's dialog", Integer.valueOf(99), shadowOf(fyi).getLastShownDialogId());
        // Robolectric's showDialog(id, args) asks only onCreateDialog(id): the dialog is made as Android makes it, with the
        // arguments that the app gives (the full text that the row keeps)
        Bundle args = new Bundle();
        args.putString("extended_html", ((FyiTableRow) list.getItemAtPosition(0)).getData().getExtendedHtml());
        WebViewDialog dialog = (WebViewDialog) fyi.onCreateDialog(99, args);
        String shown = new String(Base64.getMimeDecoder().decode(shadowOf(dialog.webView).getLastLoadData().data), StandardCharsets.UTF_8);
        assertTrue(shown, shown.startsWith("Bought 10 ") && shown.contains(" in account "));
    }
}
