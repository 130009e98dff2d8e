/*
 * Drives the alert screens from the main screen through the alerts list, a new alert's editor and
 * the condition editor, then checks that a price raised by one in the condition editor reaches the
 * alerts list. The editor's controller is shared across the steps: the condition editor is built
 * from the intent the editor started, and only after the editor is paused and stopped.
 * AlertScreens.saveCondition then takes the editor, that intent and the condition controller, and
 * only after that is the alert created and the list read.
 */
package atws.screens.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import atws.activity.alerts.AlertEditActivity;
import atws.activity.alerts.ConditionEditActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.NavMenuConfigProvider;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;

/**
 * An alert's condition is edited from its row: the new alert's price condition row opens the condition editor with
 * the condition's price, and the alert created with the new price goes to the backend and the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.alerts.conditionedit", qualifiers = "w360dp-h1800dp")
public class ConditionEditTest extends StandInTest {

    @Test
    public void theConditionRowsNewPriceIsSaved() throws Exception {
        RootContainerActivity main = openMainScreen();
        // The alerts screen is reached through the navigation menu's item keyed "ALERTS", opened
        // with that item's own intent.
        RootContainerActivity alerts = open(RootContainerActivity.class,
                NavMenuConfigProvider.INSTANCE.buildItemsMap(main, false).get("ALERTS").getIntent());
        ActivityController<AlertEditActivity> editor = AlertScreens.newAlert(alerts);
        // The returned text is later compared as-is with the price editor's text, so it must be in
        // the same form the editor shows.
        String above = AlertScreens.addPriceCondition(editor, "IBM up");
        ((ViewGroup) editor.get().findViewById(R.id.m7)).getChildAt(0).performClick();
        idle(500);
        Intent conditionIntent = started(editor.get());
        assertNotNull("the condition row opened no editor", conditionIntent);
        // The editor is stopped, as an activity covered by another one would be, before the
        // condition editor is built and run.
        editor.pause().stop();
        ActivityController<ConditionEditActivity> condition = Robolectric.buildActivity(ConditionEditActivity.class, conditionIntent).setup();
        idle(1500);
        EditText price = (EditText) ((ViewGroup) condition.get().findViewById(R.id.priceEditor)).getChildAt(0);
        assertEquals(above, price.getText().toString());
        // Locale.US keeps a dot as the decimal separator, so the text parses and matches the list;
        // for example "150.25" becomes "151.25".
        String higher = String.format(Locale.US, "%.2f", Double.parseDouble(above) + 1);
        price.setText(higher);
        price.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AlertScreens.saveCondition(editor, conditionIntent, condition);
        editor.get().findViewById(R.id.button_create).performClick();
        idle(3000);
        // The list must hold a text containing ">= " followed by the raised price, such as ">=
        // 151.25"; on failure the message shows every text read.
        assertTrue(texts(alerts).toString(), texts(alerts).stream().anyMatch(t -> t.contains(">= " + higher)));
    }
}
