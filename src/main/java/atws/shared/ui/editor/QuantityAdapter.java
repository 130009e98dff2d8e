package atws.shared.ui.editor;

import android.content.Context;
import android.text.InputType;

import h5.LayoutIds;

import utils.Logger2;

/**
 * Quantity adapter for adjustable quantity step. The quantity step given is applied but
 * enables a final non-multiple quantity to be specified.
 */
public class QuantityAdapter extends NumberAdapterBase {

    public final int count;
    /**
     * Index of the step holding the current value.
     */
    public int selectedIndex;
    /**
     * Remainder.
     */
    public int remainder;
    /**
     * The unit step.
     */
    public final int step;
    /**
     * Adjustment for the zero index.
     */
    public final int offset;
    /**
     * The mode.
     */
    public final Mode mode = Mode.NORMAL;


    public enum Mode {
        NORMAL,
        RELATIVE
    }

    /**
     * Prepare quantity adapter for specified step value.
     *
     * @param context context reference required for accessing resources.
     * @param positive true if values start at one step, false to include zero.
     * @param step     quantity step (size should be a multiple of step).
     */
    public QuantityAdapter(Context context, boolean positive, int step) {
        super(context, LayoutIds.quantity_picker_item);
        remainder = 0;
        // Offset 1 makes position 0 equal one step and excludes zero.
        offset = positive ? 1 : 0;
        this.step = step;
        // Sized from the int range, so step must be non-zero; e.g. step 100 gives 2147483646 / 100
        // + 1 = 21474837 positions.
        count = 2147483646 / step + 1;
    }

    @Override
    public int positionOf(CharSequence input) {
        int absoluteSize;

        try {
            // Decimal text is truncated toward zero; e.g. "12.7" gives 12.
            int value = Double.valueOf(Double.parseDouble(input.toString())).intValue();
            // Rejects negatives, and rejects zero as well when offset is 1.
            if (value - offset < 0) {
                if (offset == 0) {
                    Logger2.error("QuantityAdapter handles 0 and positive integers, not " + value);
                } else {
                    Logger2.error("QuantityAdapter handles positive integers, not " + value);
                }
                // -1 means no matching position.
                return -1;
            }

            // Round up to whole steps, keeping the remainder
            int base = value / step;
            // E.g. step 100, value 250: base 2 and remainder 50, so absoluteSize is 3 and, with
            // offset 1, selectedIndex is 2. Both fields are kept and change every value produced
            // later.
            remainder = value - base * step;
            if (remainder > 0) {
                absoluteSize = base + 1;
            } else {
                absoluteSize = base;
            }
            // Positions are in inverted order
            selectedIndex = absoluteSize - offset;

            // Largest values come first, so position 0 is the last index.
            return getCount() - 1 - selectedIndex;
        } catch (NumberFormatException e) {
            Logger2.error("Value for QuantityAdapter : " + e.getMessage());
            return -1;
        }
    }

    @Override
    public CharSequence getItemText(int index) {
        return Integer.toString(positionToValue(index));
    }

    /**
     * Converting position value to actual size value based on current mode.
     */
    private int positionToValue(int position) {
        int unitSize = step;
        position = getCount() - 1 - position;
        int value;
        if (mode == Mode.NORMAL) {
            // The selected step shows the exact value and later steps shift down by one, so no
            // multiple is lost; e.g. step 100, offset 1, value 250 gives 100, 200, 250, 300.
            if (remainder != 0 && position >= selectedIndex) {
                if (position == selectedIndex) {
                    value = unitSize * (position - 1 + offset) + remainder;
                } else {
                    value = unitSize * (position - 1 + offset);
                }
            } else {
                value = unitSize * (position + offset);
            }
        } else if (mode == Mode.RELATIVE) {
            if (remainder == 0) {
                value = unitSize * (position + offset);
            } else if (position + offset == 0) {
                value = 0;
            } else {
                value = unitSize * (position - 1 + offset) + remainder;
            }
        } else {
            Logger2.error("Unsupported mode = " + mode + "in QuantityAdapter");
            return -1;
        }
        return value;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed int value, not its text.
        return positionToValue(position);
    }
}
