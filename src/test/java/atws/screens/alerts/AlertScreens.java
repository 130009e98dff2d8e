package atws.screens.alerts;

import static atws.screens.StandInTest.idle;
import static atws.screens.StandInTest.open;
import static atws.screens.StandInTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

import atws.activity.alerts.AlertEditActivity;
import atws.activity.alerts.ConditionEditActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;
import atws.screens.StandInTest;

/** What the alert tests share: an alert made in the editor, from the alerts page's add button. */
final class AlertScreens {
    private AlertScreens() {
    }

    /**
     * Creates the alert (name, email, a price condition on IBM a dollar above its price) from the alerts page's add button:
     * the condition's price.
     */
    static String createPriceAlert(RootContainerActivity alerts, String name) throws Exception {
        ActivityController<AlertEditActivity> editor = newAlert(alerts);
        String above = addPriceCondition(editor, name);
        editor.get().findViewById(R.id.button_create).performClick();
        idle(3000);
        return above;
    }

    /** The alert editor of a new alert, from the alerts page's add button. */
    static ActivityController<AlertEditActivity> newAlert(RootContainerActivity alerts) throws Exception {
        alerts.findViewById(R.id.addFAB).performClick();
        ActivityController<AlertEditActivity> editor = Robolectric.buildActivity(AlertEditActivity.class, started(alerts)).setup();
        idle(1000);
        return editor;
    }

    /** Fills in the new alert's name and email and adds the price condition: the condition's price. */
    static String addPriceCondition(ActivityController<AlertEditActivity> editor, String name) throws Exception {
        ((EditText) editor.get().findViewById(R.id.name)).setText(name);
        ((EditText) editor.get().findViewById(R.id.email)).setText("alice@example.com");
        editor.get().findViewById(R.id.U2).performClick();
        idle(500);

        Intent conditionIntent = started(editor.get());
        ActivityController<ConditionEditActivity> condition = priceCondition(editor, conditionIntent, "IBM");
        // The price row shows the condition's price; the alert asks for one a dollar above it.
        EditText price = (EditText) ((ViewGroup) condition.get().findViewById(R.id.priceEditor)).getChildAt(0);
        String above = String.format(Locale.US, "%.2f", Double.parseDouble(price.getText().toString()) + 1);
        price.setText(above);
        price.onEditorAction(EditorInfo.IME_ACTION_DONE);
        saveCondition(editor, conditionIntent, condition);
        return above;
    }

    /**
     * The price condition's editor that the alert editor started, which asks for the contract first: the search,
     * where the symbol's contract is chosen.
     */
    static ActivityController<ConditionEditActivity> priceCondition(ActivityController<AlertEditActivity> editor,
            Intent conditionIntent, String symbol) throws Exception {
        assertNotNull("no condition editor", conditionIntent);
        editor.pause().stop();
        ActivityController<ConditionEditActivity> condition = Robolectric.buildActivity(ConditionEditActivity.class, conditionIntent).setup();
        idle(500);
        Intent searchIntent = started(condition.get());
        assertNotNull("no contract search", searchIntent);
        condition.pause().stop();
        QueryContractActivity search = StandInTest.choose(searchIntent, symbol);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        shadowOf(condition.get()).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        condition.restart().start().resume();
        idle(1500);
        return condition;
    }

    /** Saves the condition in its editor and hands it back to the alert editor. */
    static void saveCondition(ActivityController<AlertEditActivity> editor, Intent conditionIntent,
            ActivityController<ConditionEditActivity> condition) throws Exception {
        condition.get().findViewById(R.id.leftButton).performClick();
        idle(500);
        assertEquals(Activity.RESULT_OK, shadowOf(condition.get()).getResultCode());

        shadowOf(editor.get()).receiveResult(conditionIntent, Activity.RESULT_OK, shadowOf(condition.get()).getResultIntent());
        editor.restart().start().resume();
        idle(1000);
    }
}
