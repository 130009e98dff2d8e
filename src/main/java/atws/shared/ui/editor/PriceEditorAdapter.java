package atws.shared.ui.editor;

import android.content.Context;
import android.text.InputType;

import control.PriceRule;

/**
 * PriceAdapter of a price condition, where the price may also be typed negative.
 */
public class PriceEditorAdapter extends PriceAdapter {

    public PriceEditorAdapter(Context context, PriceRule rule, double price) {
        super(context, rule, price);
    }

    @Override
    public int getInputType() {
        return super.getInputType() | InputType.TYPE_NUMBER_FLAG_SIGNED;
    }
}
