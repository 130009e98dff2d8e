/*
 * Maps position p to min + p, so positions run from 0 to max - min. A max below min is raised to
 * min, which leaves one value.
 */
package atws.shared.ui.editor;

import android.content.Context;

import h5.LayoutIds;

/**
 * The whole numbers from min to max.
 */
public class NumberRangeAdapter extends NumberAdapterBase {

    private final int m_min;
    private final int m_max;

    public NumberRangeAdapter(Context context, int min, int max) {
        super(context, LayoutIds.quantity_picker_item);
        m_min = min;
        m_max = Math.max(min, max);
    }

    @Override
    public int positionOf(CharSequence input) {
        try {
            int value = Integer.parseInt(input.toString().trim());
            // Example with min 5 and max 10: "7" gives position 2, and "11" gives -1.
            return value >= m_min && value <= m_max ? value - m_min : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public CharSequence getItemText(int position) {
        return Integer.toString(m_min + position);
    }

    @Override
    public int getInputType() {
        // Adds the signed flag only when the range goes below zero, so a minus key is offered
        // then.
        return android.text.InputType.TYPE_CLASS_NUMBER | (m_min < 0 ? android.text.InputType.TYPE_NUMBER_FLAG_SIGNED : 0);
    }

    @Override
    public int getCount() {
        return m_max - m_min + 1;
    }

    @Override
    public Object getItem(int position) {
        return m_min + position;
    }
}
