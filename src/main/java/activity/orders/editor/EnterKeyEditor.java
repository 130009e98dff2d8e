/*
 * Quantity row whose text field submits the quantity model when Enter is released, and which takes
 * input focus into that field when the editor is focused. It hides its plus and minus buttons when
 * the order rules allow many decimals.
 */
package activity.orders.editor;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import atws.shared.activity.orders.OrderParamItemQty;
import atws.shared.activity.orders.FieldViewsBuilder;
import atws.shared.activity.orders.oe2.Oe2EditorType;

public abstract class EnterKeyEditor extends ImpactQuantityRow {
    public EnterKeyEditor(Oe2EditorType type, OrderEditorBase model, FieldViewsBuilder builder) {
        super(type, model, builder);
    }

    @Override
    public boolean shouldHidePlusMinus() {
        // True when OrderParamItemQty.hasManyDecimals says the order rules allow many decimals,
        // which hides the plus and minus buttons.
        return OrderParamItemQty.hasManyDecimals(getQuantityModel().getOrderRules());
    }

    @Override
    public void onEditorFocused() {
        getEditView().requestFocus();
    }

    public final boolean handleEnterKey(View v, int keyCode, KeyEvent event) {
        // Only the release of Enter submits and consumes the event; the key-down of Enter and
        // every other key return false and pass on.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
            getQuantityModel().submit();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void initChild() {
        // The parent's set-up runs first; the cast requires the edit view to be an EditText.
        super.initChild();
        ((EditText) getEditView()).setOnKeyListener((v, keyCode, event) -> this.handleEnterKey(v, keyCode, event));
    }
}
