package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A range slider of float values.
 */
public class RangeSeekBarFloat extends RangeSeekBar<Float> {

    public RangeSeekBarFloat(Context context) {
        super(context);
    }

    public RangeSeekBarFloat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Float toValue(double value) {
        return (float) value;
    }

    /** Limits and step; the whole range becomes selected. */
    public void setMinMax(float min, float max, float step) {
        setRange(min, max, step);
    }
}
