package atws.screens.money;

import static atws.activity.launcher.LauncherActivityTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import atws.activity.main.RootContainerActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.tradelaunchpad.TwsTradeLaunchpadFragment;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;

/**
 * The main screen's trade button opens the trade launchpad page: the symbol search and the toolbox of the tools the
 * account may use; its buy tool asks the contract search for the contract of a buy order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.money.launchpad", qualifiers = "w360dp-h1800dp")
public class TradeLaunchpadTest extends StandInTest {

    @Test
    public void tradeLaunchpadShowsTheToolbox() throws Exception {
        RootContainerActivity root = openMainScreen();
        root.openTradeLaunchpad();
        Intent intent = nextStarted(root);
        assertNotNull("the trade button opened nothing", intent);
        RootContainerActivity launchpad = open(RootContainerActivity.class, intent);
        assertTrue(String.valueOf(launchpad.fragment()), launchpad.fragment() instanceof TwsTradeLaunchpadFragment);
        GridLayout toolbox = launchpad.findViewById(R.id.toolbox_grid_layout);
        assertTrue("empty toolbox", toolbox.getChildCount() >= 3);
        List<String> tools = texts(toolbox);
        assertTrue(tools.toString(), tools.containsAll(List.of(launchpad.getString(R.string.BUY), launchpad.getString(R.string.SELL),
                launchpad.getString(R.string.OPTIONS_CHAIN))));
        assertTrue(texts(launchpad).contains(launchpad.getString(R.string.SEARCH_SYMBOLS)));

        // Buy asks the contract search for the contract of a buy order.
        toolbox.getChildAt(0).performClick();
        idle(300);
        Intent search = nextStarted(launchpad);
        assertNotNull("buy opened nothing", search);
        assertEquals(QueryContractActivity.class.getName(), search.getComponent().getClassName());
        assertEquals('B', search.getCharExtra("atws.act.contractdetails.orderSide", ' '));
    }
}
