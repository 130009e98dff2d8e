package atws.shared.ui.component;

import android.view.ViewGroup;

import atws.shared.activity.orders.BaseOrderEntryHolder;
import atws.shared.activity.orders.OrderSideAware;

import control.PriceRule;
import control.Record;

/**
 * The price wheel of an editor that shows its values in a form of its own (overriding formatValue).
 */
public class PriceWheel extends Contract {

    public PriceWheel(ViewGroup container, double value, PriceRule priceRules, Record record, boolean showButtons,
                      OrderSideAware orderSideAware, BaseOrderEntryHolder holder, boolean showZeroDecimal) {
        super(container, value, priceRules, record, showButtons, orderSideAware, holder, showZeroDecimal);
    }
}
