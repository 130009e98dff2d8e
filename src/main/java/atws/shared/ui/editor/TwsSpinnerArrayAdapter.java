/*
 * Holds values as BigDecimal at a fixed scale, so the steps are exact and do not drift as sums of
 * doubles can. The range is widened to take in the initial value. Typed text is rounded to the
 * nearest step before its position is found.
 */
package atws.shared.ui.editor;

import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;

import h5.LayoutIds;

/**
 * Decimal values from min to max, a step of one in the last of the given number of digits apart
 * (e.g. 0.01 for 2 digits); the initial value is one of them.
 */
public class TwsSpinnerArrayAdapter extends NumberAdapterBase {

    private final BigDecimal m_min;
    private final BigDecimal m_step;
    private final int m_count;
    private final int m_digits;

    public TwsSpinnerArrayAdapter(Context context, double min, double max, double value, int digits) {
        super(context, LayoutIds.quantity_picker_item);
        m_digits = digits;
        m_step = BigDecimal.ONE.movePointLeft(digits);
        m_min = BigDecimal.valueOf(Math.min(min, value)).setScale(digits, RoundingMode.HALF_UP);
        BigDecimal top = BigDecimal.valueOf(Math.max(max, value)).setScale(digits, RoundingMode.HALF_UP);
        // Whole steps from min to top, plus one for min itself. With min 1.00, top 1.05 and 2
        // digits: 0.05 / 0.01 = 5, so there are 6 values.
        m_count = top.subtract(m_min).divide(m_step, 0, RoundingMode.DOWN).intValue() + 1;
    }

    private BigDecimal valueAt(int position) {
        return m_min.add(m_step.multiply(BigDecimal.valueOf(position)));
    }

    @Override
    public int positionOf(CharSequence input) {
        try {
            BigDecimal value = new BigDecimal(input.toString().trim()).setScale(m_digits, RoundingMode.HALF_UP);
            // Rounds halves up to a step. With min 1.00 and 2 digits, "1.034" scales to 1.03 and
            // gives position 3.
            int position = value.subtract(m_min).divide(m_step, 0, RoundingMode.HALF_UP).intValue();
            return position >= 0 && position < m_count ? position : -1;
        } catch (NumberFormatException | ArithmeticException e) {
            return -1;
        }
    }

    @Override
    public CharSequence getItemText(int position) {
        // Plain form keeps the trailing digits and avoids exponent notation, e.g. 1.50 stays
        // "1.50".
        return valueAt(position).toPlainString();
    }

    @Override
    public int getCount() {
        return m_count;
    }

    @Override
    public Object getItem(int position) {
        return valueAt(position).doubleValue();
    }
}
