/*
 * Quantity row that moves input focus into its edit view when the editor is focused; everything
 * else comes from ImpactQuantityRow.
 */
package activity.orders.editor;

import atws.shared.activity.orders.FieldViewsBuilder;
import atws.shared.activity.orders.oe2.Oe2EditorType;

public class FocusOnFieldEditor extends ImpactQuantityRow {
    public FocusOnFieldEditor(Oe2EditorType type, OrderEditorBase model, FieldViewsBuilder builder) {
        super(type, model, builder);
    }

    @Override
    public void onEditorFocused() {
        getEditView().requestFocus();
    }
}
