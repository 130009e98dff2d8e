package atws.screens.alerts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import atws.activity.alerts.AlertsListFragment;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.NavMenuConfigProvider;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;

/**
 * The alerts page's delete (the row's context menu) asks for a confirmation; confirmed, the alert is gone from the page
 * and from the backend (the page opened again lists it no more).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.alerts.delete", qualifiers = "w360dp-h1800dp")
public class AlertDeleteTest extends StandInTest {

    @Test
    public void theConfirmedDeleteRemovesTheAlert() throws Exception {
        RootContainerActivity main = openMainScreen();
        RootContainerActivity alerts = open(RootContainerActivity.class,
                NavMenuConfigProvider.INSTANCE.buildItemsMap(main, false).get("ALERTS").getIntent());
        AlertScreens.createPriceAlert(alerts, "IBM up");
        assertTrue(texts(alerts).toString(), texts(alerts).contains("IBM up"));

        // The fragment's context-item handler is called directly. The RoboMenuItem subclass gives
        // it menu info for the first row of the list (position 0, id 0), which is the row the
        // handler acts on.
        View row = ((ListView) alerts.findViewById(R.id.alertsList)).getChildAt(0);
        ((AlertsListFragment) alerts.fragment()).onContextItemSelected(new RoboMenuItem(R.id.cancelAlertItem) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
            }
        });
        idle(1000);
        // After a second of idling, the latest dialog is taken as the confirmation. It is cast to
        // the appcompat AlertDialog so that its positive button can be clicked.
        AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(confirmation.getWindow().getDecorView()).toString(), confirmation.isShowing());
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(3000);
        assertFalse(texts(alerts).toString(), texts(alerts).contains("IBM up"));
        // A newly opened page loads its list again, so this checks that the delete reached the
        // backend.
        RootContainerActivity again = open(RootContainerActivity.class,
                NavMenuConfigProvider.INSTANCE.buildItemsMap(main, false).get("ALERTS").getIntent());
        idle(1000);
        assertFalse(texts(again).toString(), texts(again).contains("IBM up"));
    }
}
