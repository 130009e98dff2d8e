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
import java.util.Locale;

import app.contract.select.ContractSelectedParcelable;
import atws.activity.base.BaseActivity;
import atws.activity.contractdetails2.OrderActionsHelper;
import atws.activity.main.RootContainerActivity;
import atws.activity.orders.ExitStrategyActivity;
import atws.activity.orders.OrderEditActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.screens.StandInTest;
import atws.screens.orders.OrderScreens;
import atws.screens.regular.Screens;

/**
 * The exit strategy of a position: a buy placed from the order entry fills, and the exit strategy of the bought
 * position opens through the intent of the trade's exit strategy action (no order id: the position's exit). Its trader
 * panel prices the profit taker and stop loss from the position's average price and shows each one's profit or loss;
 * a click on a row's label turns its order off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.screens.layouts.exit", qualifiers = "w360dp-h1800dp")
public class ExitStrategyTest extends StandInTest {

    @Test
    public void exitStrategyShowsTheProfitAndLossOfThePosition() throws Exception {
        RootContainerActivity root = openMainScreen();
        OrderEditActivity order = OrderScreens.openBuy(root, "265598");
        OrderScreens.type(order.findViewById(R.id.quantity_field), "10");
        OrderScreens.type(order.findViewById(R.id.price_label), "400");
        OrderScreens.slide(order.findViewById(R.id.SliderTransmit));
        OrderScreens.accept(order);
        idle(2000);
        Activity details = Screens.openContractDetails(root, "265598", "STK");
        OrderActionsHelper.showExitStrategyForOrder((BaseActivity<?>) details, ContractSelectedParcelable.fromIntent(details.getIntent()), 'B', null);
        Intent intent = started(details);
        assertNotNull("the exit strategy action started nothing", intent);
        ExitStrategyActivity exit = open(ExitStrategyActivity.class, intent);
        View profitTaker = exit.findViewById(R.id.profit_taker);
        View stopLoss = exit.findViewById(R.id.stop_loss);
        // the record's next data brings the position (POSITION, AVG_PRICE), from which the exit orders are priced
        for (int i = 0; i < 40 && (price(stopLoss, R.id.price_value) == 0 || text(stopLoss, R.id.profit_loss_value).isEmpty()); i++) {
            Thread.sleep(250);
            idle(200);
        }
        List<String> texts = texts(exit);
        // one tick above and below the price; each row's profit or loss is the position's 10 times its distance from the
        // average cost, on the side of it that its label tells
        assertTrue(texts.toString(), price(profitTaker, R.id.price_value) > price(stopLoss, R.id.price_value));
        assertEquals(texts.toString(), averageCost(profitTaker), averageCost(stopLoss), 0.001);
        SwitchCompat attach = stopLoss.findViewById(R.id.attach_order_switch);
        boolean on = attach.isChecked();
        stopLoss.findViewById(R.id.switch_label).performClick();
        assertEquals(!on, attach.isChecked());
    }

    /** The average cost that the row's price, offset and label tell, once its value is checked against the offset. */
    private static double averageCost(View row) {
        double price = price(row, R.id.price_value);
        double offset = price(row, R.id.price_offset);
        assertEquals(String.format(Locale.US, "%,.2f", 10 * offset).replaceAll("\\.00$", "") + " USD", text(row, R.id.profit_loss_value));
        return "Profit".equals(text(row, R.id.profit_loss_label)) ? price - offset : price + offset;
    }

    /** The text of the row's view, or the first text that the view (an editor) shows. */
    private static String text(View row, int id) {
        List<String> texts = texts(row.findViewById(id));
        return texts.isEmpty() ? "" : texts.get(0);
    }

    private static double price(View row, int id) {
        String text = text(row, id).replace(",", "");
        return text.isEmpty() ? 0 : Double.parseDouble(text);
    }
}
