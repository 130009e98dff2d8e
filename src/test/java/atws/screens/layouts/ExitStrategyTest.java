package atws.screens.layouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import app.contract.select.ContractSelectedParcelable;
import atws.activity.base.BaseActivity;
import atws.activity.contractdetails2.OrderActionsHelper;
import atws.activity.orders.ExitStrategyActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.screens.regular.Screens;

/**
 * The exit strategy screen, from the intent of the exit strategy action of a trade (no order id: the position's
 * exit): its trader panel binds the profit taker and stop loss rows, and a click on a row's label turns its order off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.layouts.exit", qualifiers = "w360dp-h1800dp")
public class ExitStrategyTest extends StandInTest {

    @Test
    public void exitStrategyShowsItsProfitTakerAndStopLoss() throws Exception {
        Activity details = Screens.openContractDetails(openMainScreen(), "265598", "STK");
        OrderActionsHelper.showExitStrategyForOrder((BaseActivity<?>) details, ContractSelectedParcelable.fromIntent(details.getIntent()), 'S', null);
        Intent intent = started(details);
        assertNotNull("the exit strategy action started nothing", intent);
        ExitStrategyActivity exit = open(ExitStrategyActivity.class, intent);
        List<String> texts = texts(exit);
        assertTrue(texts.toString(), texts.containsAll(List.of("Profit taker", "Profit", "Stop loss", "Loss")));
        View stopLoss = exit.findViewById(R.id.stop_loss);
        SwitchCompat attach = stopLoss.findViewById(R.id.attach_order_switch);
        boolean on = attach.isChecked();
        stopLoss.findViewById(R.id.switch_label).performClick();
        assertEquals(!on, attach.isChecked());
        assertEquals("Loss", ((TextView) stopLoss.findViewById(R.id.profit_loss_label)).getText().toString());
    }
}
