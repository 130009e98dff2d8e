package atws.screens.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.alerts.AlertEditActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.NavMenuConfigProvider;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;

/**
 * The alerts page lists the account's alerts from the backend; its editor creates an alert with a price condition
 * (the condition editor, the contract chosen in the search, its price) that the backend keeps, and the list shows it;
 * its row opens the editor on the alert's name and condition.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.alerts.create", qualifiers = "w360dp-h1800dp")
public class AlertCreateTest extends StandInTest {

    @Test
    public void anAlertWithAPriceConditionReachesTheBackendAndTheList() throws Exception {
        RootContainerActivity main = openMainScreen();
        RootContainerActivity alerts = open(RootContainerActivity.class,
                NavMenuConfigProvider.INSTANCE.buildItemsMap(main, false).get("ALERTS").getIntent());
        assertFalse(texts(alerts).toString(), texts(alerts).contains("IBM up"));

        String above = AlertScreens.createPriceAlert(alerts, "IBM up");
        // The backend keeps it active, or has fired it already at a price tick.
        assertTrue(texts(alerts).toString(), texts(alerts).contains("IBM up"));
        assertTrue(texts(alerts).toString(), texts(alerts).stream().anyMatch(t -> t.endsWith(">= " + above + " (Active)") || t.endsWith(">= " + above + " (Triggered)")));

        // Its row opens the editor on it: its name and its condition.
        ListView list = (ListView) alerts.findViewById(R.id.alertsList);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertEditActivity editor = open(AlertEditActivity.class, started(alerts));
        // the condition names its contract by symbol once the contract's data has come
        for (int i = 0; i < 20 && !texts(editor).contains("IBM >= " + above); i++) {
            idle(500);
        }
        assertEquals("IBM up", ((EditText) editor.findViewById(R.id.name)).getText().toString());
        assertTrue(texts(editor).toString(), texts(editor).contains("IBM >= " + above));
    }
}
