/*
 * Checks choosing a condition type for a new alert, for a user whose backend grants the PNL
 * feature. The class does not extend StandInTest, so it uses that class's static helpers and
 * serves and stops its own Backend around its tests. The test logs in, opens the alerts list, adds
 * an alert, fills its name and email, and opens the type dialog. It picks PnlType.UNREALIZED, runs
 * the condition editor built from the intent the editor started, and saves the condition back
 * through AlertScreens.saveCondition. It then creates the alert and looks for its name in the
 * list.
 */
package atws.screens.alerts;

import static atws.screens.StandInTest.idle;
import static atws.screens.StandInTest.open;
import static atws.screens.StandInTest.started;
import static atws.screens.StandInTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.alerts.PnlType;
import atws.activity.alerts.AlertEditActivity;
import atws.activity.alerts.ConditionEditActivity;
import atws.activity.launcher.LauncherActivityTest;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.NavMenuConfigProvider;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import backendstub.Backend;

/**
 * A user whose sessions show profit and loss (erin, feature PNL) chooses the condition's type: the alert editor's add
 * button offers the condition types, the time type opens the condition editor with its date, and the alert with that
 * condition reaches the backend and the alerts list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.alerts.conditiontype", qualifiers = "w360dp-h1800dp")
public class ConditionTypeTest {
    @BeforeClass
    public static void startBackendWithPnl() throws Exception {
        // The map holds the only account this backend knows, and allow grants erin the PNL feature
        // that this class's condition types depend on.
        StandInTest.serve(new Backend(0, Map.of("erin", "pass321")).allow("erin", "PNL"));
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        // Stopping after the class's tests keeps this backend, with its single account, from
        // serving the classes that run later.
        StandInTest.stopBackend();
    }

    @Test
    public void theChosenTimeConditionReachesTheList() throws Exception {
        // The login must use the exact name and password served in startBackendWithPnl.
        RootContainerActivity main = LauncherActivityTest.openMainScreen("erin", "pass321");
        RootContainerActivity alerts = open(RootContainerActivity.class,
                NavMenuConfigProvider.INSTANCE.buildItemsMap(main, false).get("ALERTS").getIntent());
        alerts.findViewById(R.id.addFAB).performClick();
        // The editor is built from the intent that the alerts screen started when its add button
        // was clicked.
        ActivityController<AlertEditActivity> editor = Robolectric.buildActivity(AlertEditActivity.class, started(alerts)).setup();
        idle(1000);
        ((EditText) editor.get().findViewById(R.id.name)).setText("Tomorrow");
        ((EditText) editor.get().findViewById(R.id.email)).setText("erin@example.com");
        editor.get().findViewById(R.id.U2).performClick();
        idle(1000);

        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no condition types", types);
        ListView list = types.getListView();
        // The dialog must offer one row for each primary type, no more and no fewer.
        assertEquals(PnlType.getPrimaryTypes().length, list.getCount());
        // The row position is the type's index in PnlType.getPrimaryTypes(), the same order the
        // count above was checked against; if UNREALIZED is third there, the row clicked is 2.
        int time = java.util.Arrays.asList(PnlType.getPrimaryTypes()).indexOf(PnlType.UNREALIZED);
        // Passing the row's view, position and id mirrors a real tap, so the dialog's item
        // listener gets what it expects.
        list.performItemClick(list.getChildAt(time), time, list.getItemIdAtPosition(time));
        idle(500);
        Intent conditionIntent = started(editor.get());
        assertNotNull("no condition editor", conditionIntent);
        editor.pause().stop();
        ActivityController<ConditionEditActivity> condition = Robolectric.buildActivity(ConditionEditActivity.class, conditionIntent).setup();
        idle(500);
        // isShown is true only if the date row and every one of its ancestors are visible.
        assertTrue(condition.get().findViewById(R.id.date_row).isShown());
        AlertScreens.saveCondition(editor, conditionIntent, condition);
        editor.get().findViewById(R.id.button_create).performClick();
        idle(3000);
        // The name typed into the editor, "Tomorrow", is what identifies the new alert in the
        // list's texts.
        assertTrue(texts(alerts).toString(), texts(alerts).contains("Tomorrow"));
    }
}
