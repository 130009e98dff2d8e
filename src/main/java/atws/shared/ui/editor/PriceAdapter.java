package atws.shared.ui.editor;

import android.content.Context;

import control.PriceRule;
import control.PriceValue;

import h5.LayoutIds;

/**
 * Prices around a given price, one tick of the price rule apart (1/denominator for fractional
 * prices, else one in the last decimal), shown as the rule formats them; the highest comes first.
 */
public class PriceAdapter extends NumberAdapterBase {

    /** Ticks offered on each side of the price. */
    public static final int TICKS = 1000;

    private final PriceRule m_rule;
    private final double m_center;
    private final double m_tick;

    public PriceAdapter(Context context, PriceRule rule, double price) {
        super(context, LayoutIds.quantity_picker_item);
        m_rule = rule;
        m_tick = rule.getDenominator() > 0 ? 1.0 / rule.getDenominator() : Math.pow(10, -Math.max(0, rule.getDecimals()));
        m_center = Math.round(price / m_tick) * m_tick;
    }

    private double valueAt(int position) {
        return m_center + (TICKS - position) * m_tick;
    }

    @Override
    public int positionOf(CharSequence input) {
        PriceValue value;
        try {
            value = m_rule.parseAny(input.toString().trim());
        } catch (RuntimeException e) {
            return -1;
        }
        if (value == null) {
            return -1;
        }
        long ticksAbove = Math.round((value.value - m_center) / m_tick);
        int position = (int) (TICKS - ticksAbove);
        return position >= 0 && position < getCount() ? position : -1;
    }

    @Override
    public CharSequence getItemText(int position) {
        return m_rule.toPriceValue(valueAt(position)).toString();
    }

    @Override
    public int getCount() {
        return 2 * TICKS + 1;
    }

    @Override
    public Object getItem(int position) {
        return valueAt(position);
    }
}
