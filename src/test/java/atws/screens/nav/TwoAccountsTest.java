/*
 * Does not extend StandInTest; instead it serves its own Backend, with user gina set up with two
 * accounts, for the whole class and stops it afterwards. The test logs in as gina and buys 3 of
 * conid 265598 at a limit of 99999, so the first account holds the position. It opens the
 * portfolio and finds the visible AccountChoicerView by walking the window's view tree. The
 * chooser must offer exactly two accounts, including the current one. After selecting the other
 * account, the connection's current account must switch and MMHZ must leave the page.
 */
package atws.screens.nav;

import static atws.screens.StandInTest.idle;
import static atws.screens.StandInTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import account.Account;
import atws.activity.launcher.LauncherActivityTest;
import atws.activity.main.RootContainerActivity;
import atws.activity.orders.OrderEditActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.screens.orders.OrderScreens;
import atws.screens.regular.Screens;
import atws.shared.ui.component.AccountChoicerView;
import backendstub.Backend;
import control.ConnectionController;

/** A user with two accounts (gina, started with twoaccounts): the portfolio's account chooser offers both, the one chosen becomes the app's account, and
 * the page shows that account's own positions (the stand-in answers each account from its own order book). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.nav.twoaccounts", qualifiers = "w360dp-h1800dp")
public class TwoAccountsTest {
    /**
     * One backend serves the whole class. The map gives gina the password that openMainScreen
     * passes below, and the two must match.
     */
    @BeforeClass
    public static void startBackendWithTwoAccounts() throws Exception {
        StandInTest.serve(new Backend(0, Map.of("gina", "pass987")).twoAccounts("gina"));
    }

    /**
     * Stops the backend served in startBackendWithTwoAccounts, so later test classes do not reach
     * it.
     */
    @AfterClass
    public static void stopBackend() throws Exception {
        StandInTest.stopBackend();
    }

    @Test
    public void accountChooserSwitchesTheAccount() throws Exception {
        RootContainerActivity root = LauncherActivityTest.openMainScreen("gina", "pass987");
        // 3 of the stand-in's stock MMHZ (conid 265598) at a limit far above its price: the first account holds them
        OrderEditActivity order = OrderScreens.openBuy(root, "265598");
        OrderScreens.type(order.findViewById(R.id.quantity_field), "3");
        OrderScreens.type(order.findViewById(R.id.price_label), "99999");
        OrderScreens.slide(order.findViewById(R.id.SliderTransmit));
        OrderScreens.accept(order);
        // The order's fill reaches the account asynchronously, so three seconds pass before the
        // portfolio opens.
        idle(3000);
        Screens.clickMenu(root, "Portfolio");
        idle(3000);
        assertTrue(Screens.page(root).toString(), Screens.page(root).contains("MMHZ"));
        AccountChoicerView chooser = chooser(root.getWindow().getDecorView());
        assertNotNull("the portfolio shows no account chooser: " + texts(root), chooser);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < chooser.getAdapter().getCount(); i++) {
            offered.add(((Account) chooser.getAdapter().getItem(i)).getId());
        }
        String current = ConnectionController.getInstance().getCurrentAccount().getId();
        assertEquals(offered.toString(), 2, offered.size());
        assertTrue(offered.toString(), offered.contains(current));
        // Picks the index that is not current: if current is at 0 the other is 1, otherwise it is
        // 0. This works because the list was just checked to hold exactly 2 entries.
        int other = offered.indexOf(current) == 0 ? 1 : 0;
        chooser.setSelection(other);
        idle(1000);
        assertEquals(offered.get(other), ConnectionController.getInstance().getCurrentAccount().getId());
        // the page now shows the chosen account's own (empty) positions
        idle(2000);
        // The position was bought in the first account, so it must not show on the other account's
        // page.
        assertFalse(Screens.page(root).toString(), Screens.page(root).contains("MMHZ"));
    }

    /** The shown account chooser in the view. */
    private static AccountChoicerView chooser(View view) {
        // The search is depth-first in child order and returns the first chooser that is shown. A
        // chooser that is not shown falls through to the ViewGroup check, so its children are
        // still searched.
        if (view instanceof AccountChoicerView && view.isShown()) {
            return (AccountChoicerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AccountChoicerView found = chooser(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        // Returns null when no shown chooser is in the subtree; the caller reports that as a
        // failure.
        return null;
    }
}
