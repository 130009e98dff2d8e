/*
 * Opens the close-all-positions screen through the page menu's helper and follows the intent it
 * starts. It then checks the screen's visible texts for the title, the account, the order defaults
 * and the confirm button. It also checks that the sell row's price label defaults to the bid.
 */
package atws.screens.money;

import static atws.activity.launcher.LauncherActivityTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import app.root.UiHelper;
import atws.activity.closeallpositions.CloseAllPositionsActivity;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;

/**
 * The page menu's close positions action opens the close-all-positions screen: its order panel for the account, with
 * the defaults of its fields.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.money.closeall", qualifiers = "w360dp-h1800dp")
public class CloseAllPositionsTest extends StandInTest {

    @Test
    public void closePositionsShowsTheOrderPanelOfTheAccount() throws Exception {
        RootContainerActivity root = openMainScreen();
        // The helper only starts the activity; nextStarted then reads the intent it started from
        // the main screen.
        UiHelper.openCloseAllPositions(root);
        Intent intent = nextStarted(root);
        assertNotNull("close positions started nothing", intent);
        assertEquals(CloseAllPositionsActivity.class.getName(), intent.getComponent().getClassName());
        CloseAllPositionsActivity screen = open(CloseAllPositionsActivity.class, intent);
        List<String> texts = texts(screen);
        // containsAll ignores order and extra texts. The list must include the account id in
        // parentheses, the Limit order type, Day time in force and a cap of 25 as defaults.
        assertTrue(texts.toString(), texts.containsAll(List.of(screen.getString(R.string.CLOSE_POSITIONS), "(U2903040)",
                "Limit", "Day", "Cap position amount: 25", screen.getString(R.string.CONFIRM))));
        // the sell row names the sell limit type in force, the bid by default
        TextView sellPrice = screen.findViewById(R.id.sell_row_label).findViewById(R.id.value);
        // The value view inside the sell row shows the sell limit type currently in force; with no
        // change it is the bid.
        assertEquals(screen.getString(R.string.price_bid), sellPrice.getText().toString());
    }
}
