package atws.screens.impact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import activity.orders.editor.ImpactLimitPriceParam;
import app.contract.select.ContractSelectedParcelable;
import app.contracts.ConidExchange;
import app.navigation.NavigationHub;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.contractdetails3.ContractDetailsActivity3;
import atws.impact.orders.ImpactOrderEditActivity;
import atws.impact.orders.ImpactOrderEntryDataHolder;
import contracts.QuotePersistentItem;

/** The impact flavour's order entry, from the buy button of a contract's details. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TwsApp.class, instrumentedPackages = "atws.impact.orderentry")
public class ImpactOrderEntryTest extends ImpactScreens {
    @Test
    public void buyOpensTheOrderEntry() throws Exception {
        RootContainerActivity root = openMainScreen();
        // the first login's lens settings (ImpactLensSettingsTest)
        started(root);
        ContractSelectedParcelable contract = new ContractSelectedParcelable(new QuotePersistentItem(new ConidExchange("265598@SMART")));
        Intent details = new Intent(root, NavigationHub.getLaunchIntents().getContractDetailsActivity()).putExtra("atws.contractdetails.data", contract);
        ContractDetailsActivity3 cd = open(ContractDetailsActivity3.class, details);
        cd.findViewById(R.id.btn_buy).performClick();
        Intent order = started(cd);
        assertNotNull("the buy button opened nothing", order);
        ImpactOrderEditActivity entry = open(ImpactOrderEditActivity.class, order);
        assertFalse(entry.isFinishing());
        // the bottom panel of a new order, with its cost report's button
        assertTrue(entry.findViewById(R.id.oe_preview_button).hasOnClickListeners());
        assertTrue(entry.findViewById(R.id.ibkrCostImpactButton).hasOnClickListeners());
        // the quantity row, labelled
        TextView quantity = entry.findViewById(R.id.LinearLayoutQTYHolder).findViewById(R.id.ORDER_FIELD_LABEL);
        assertTrue(texts(entry).toString(), quantity.getText().length() > 0);
        // the new order is a limit order: its limit price, left empty, is refused, a typed one is taken
        ImpactOrderEntryDataHolder holder = entry.fragment().dataHolder();
        ImpactLimitPriceParam price = holder.limitPriceField;
        assertTrue(holder.hasLimitPrice());
        assertFalse(price.isValidValue(price.parseValue("")));
        assertTrue(price.isValidValue(price.parseValue("12")));
        // a buy of 10 limited at 1, below the price, is priced at its limit
        EditText qty = entry.findViewById(R.id.QtyEditor);
        qty.setText("10");
        qty.onEditorAction(EditorInfo.IME_ACTION_DONE);
        EditText limit = entry.findViewById(R.id.LmtPriceEditor);
        limit.setText("1");
        limit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(500);
        assertEquals(holder.currentMessage, 1.0, holder.getOrderLimitPrice(), 0);
    }
}
