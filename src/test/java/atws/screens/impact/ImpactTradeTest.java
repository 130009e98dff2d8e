/*
 * Checks that the impact main screen's floating trade button is visible and that a click starts a
 * screen. Opened as another RootContainerActivity, that screen must host the trade launchpad
 * fragment, so the launchpad is a fragment inside the root container and not an activity of its
 * own.
 */
package atws.screens.impact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.main.RootContainerActivity;
import atws.activity.tradelaunchpad.TwsTradeLaunchpadFragment;
import atws.app.R;
import atws.app.TwsApp;

/** The impact flavour's trade button: the trade launchpad. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.activity.tradelaunchpad")
public class ImpactTradeTest extends ImpactScreens {
    @Test
    public void tradeButtonOpensTheLaunchpad() throws Exception {
        RootContainerActivity root = openMainScreen();
        View trade = root.findViewById(R.id.tradeLaunchpadFAB);
        assertNotNull("the main screen has no trade button", trade);
        assertEquals(View.VISIBLE, trade.getVisibility());
        trade.performClick();
        // Null here means the click asked the main screen to start nothing.
        Intent launchpad = started(root);
        assertNotNull("the trade button opened nothing", launchpad);
        RootContainerActivity screen = open(RootContainerActivity.class, launchpad);
        // An instanceof check, so a subclass of TwsTradeLaunchpadFragment also passes.
        assertTrue(screen.fragment() instanceof TwsTradeLaunchpadFragment);
    }
}
