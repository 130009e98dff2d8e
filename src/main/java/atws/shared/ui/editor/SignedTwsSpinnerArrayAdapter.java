package atws.shared.ui.editor;

import android.content.Context;
import android.text.InputType;

/**
 * TwsSpinnerArrayAdapter whose values may be negative, so a minus sign can be typed.
 */
public class SignedTwsSpinnerArrayAdapter extends TwsSpinnerArrayAdapter {

    public SignedTwsSpinnerArrayAdapter(Context context, double min, double max, double value, int digits) {
        super(context, min, max, value, digits);
    }

    @Override
    public int getInputType() {
        return super.getInputType() | InputType.TYPE_NUMBER_FLAG_SIGNED;
    }
}
