package atws.activity.orders;

import android.content.Context;
import android.util.AttributeSet;

import atws.shared.ui.editor.PriceAdapter;
import atws.shared.ui.editor.TwsSpinnerEditor;

/**
 * The price editor of an exit strategy level (profit taker or stop loss): a spinner editor over
 * the prices that the order rules allow.
 */
public class ExitStrategyPriceEditor extends TwsSpinnerEditor<PriceAdapter> {

    public ExitStrategyPriceEditor(Context context) {
        super(context);
    }

    public ExitStrategyPriceEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
