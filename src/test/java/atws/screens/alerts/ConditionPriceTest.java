package atws.screens.alerts;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import android.view.ViewGroup;
import android.widget.EditText;

import atws.activity.alerts.AlertEditActivity;
import atws.activity.alerts.ConditionEditActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.NavMenuConfigProvider;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;

/** A new price condition starts at its contract's price: the order rules that the stand-in gives for the chosen contract. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.alerts.conditionprice", qualifiers = "w360dp-h1800dp")
public class ConditionPriceTest extends StandInTest {

    @Test
    public void aNewPriceConditionShowsItsContractsPrice() throws Exception {
        RootContainerActivity main = openMainScreen();
        RootContainerActivity alerts = open(RootContainerActivity.class,
                NavMenuConfigProvider.INSTANCE.buildItemsMap(main, false).get("ALERTS").getIntent());
        ActivityController<AlertEditActivity> editor = AlertScreens.newAlert(alerts);
        editor.get().findViewById(R.id.U2).performClick();
        idle(500);
        ActivityController<ConditionEditActivity> condition = AlertScreens.priceCondition(editor, started(editor.get()), "KO");
        EditText price = (EditText) ((ViewGroup) condition.get().findViewById(R.id.priceEditor)).getChildAt(0);
        // The stand-in's KO (contract id 312, its letters in base 27) costs 10 + 312, moving up to 1% and rounded to cents.
        assertEquals(322, Double.parseDouble(price.getText().toString()), 322 * 0.01 + 0.01);
    }
}
