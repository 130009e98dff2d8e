package atws.shared.ui.component;

import android.view.ViewGroup;

import atws.shared.activity.orders.BaseOrderEntryHolder;
import atws.shared.activity.orders.OrderSideAware;

import control.PriceRule;
import control.Record;

/**
 * The value wheel of the limit price editor. Its values are ratios of the order's price (1.05 is
 * 5% above it); each row shows the price of its ratio in the contract's price form.
 */
public class Contract extends BaseRowHolder {

    public final double orderPrice;
    public final PriceRule priceRule;
    public final Record record;
    public final boolean stopEnabled;
    public final OrderSideAware sideAware;
    public final BaseOrderEntryHolder orderHolder;
    public final boolean splitAllowed;

    public Contract(ViewGroup container, double orderPrice, PriceRule priceRule, Record record, boolean stopEnabled,
                    OrderSideAware sideAware, BaseOrderEntryHolder orderHolder, boolean splitAllowed) {
        super(container);
        this.orderPrice = orderPrice;
        this.priceRule = priceRule;
        this.record = record;
        this.stopEnabled = stopEnabled;
        this.sideAware = sideAware;
        this.orderHolder = orderHolder;
        this.splitAllowed = splitAllowed;
    }

    /** The stop row, or the split row where splitting is allowed, stand above the wheel and take room from it. */
    public boolean hasTopMargin() {
        return stopEnabled || splitAllowed;
    }

    /** A row shows the price of its ratio; the largest value stands for the rule's top sentinel. */
    @Override
    public String format(double ratio) {
        if (ratio == Double.MAX_VALUE) {
            return PriceRule.NONE_TEXT;
        }
        return formatValue(ratio * orderPrice);
    }

    /** A price in the form of the contract's price rule (its decimals or fraction). */
    public String formatValue(double value) {
        return priceRule != null ? priceRule.toPriceValue(value).formatValue(false) : super.format(value);
    }
}
