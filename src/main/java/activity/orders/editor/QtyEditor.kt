package activity.orders.editor

import android.view.View
import atws.app.R
import atws.shared.activity.orders.FieldViewsBuilder
import atws.shared.activity.orders.oe2.Oe2EditorType
import atws.shared.util.BaseUIUtil

class QtyEditor(editorType: Oe2EditorType, orderParamItem: OrderEditorBase, builder: FieldViewsBuilder?) : EnterKeyEditor(editorType, orderParamItem, builder) {
    private val qtyModeChangeIcon: View = rootView.findViewById(R.id.qty_mode_change_icon)
    private val qtyLabelHolder: View = rootView.findViewById(R.id.qtyLabelHolder)

    /**
     * The mode toggle is offered only for an item that is not read-only, whose quantity model is
     * not fixed, and while isEditingAllowed() is false. The item must then be an
     * ImpactQuantityParam, or the cast throws.
     */
    fun isQtyModeChangeAvailable() = if (getOrderParamItem().isReadOnly() || isEditingAllowed() || quantityModel.isFixed()) {
        false
    } else {
        (getOrderParamItem() as ImpactQuantityParam).isQtyEditable()
    }

    override fun updateFieldVisibility(requestFocus: Boolean, showError: Boolean) {
        super.updateFieldVisibility(requestFocus, showError)
        val showModeChangeIcon = isQtyModeChangeAvailable()
        BaseUIUtil.setVisibleOrGone(qtyModeChangeIcon, showModeChangeIcon)
        if (showModeChangeIcon) {
            // Any error on the label is cleared while the toggle is shown.
            labelField.setError(null)
            // Tapping the label toggles between quantity and value entry
            qtyLabelHolder.setOnClickListener { v: View? ->
                val isByValue = !quantityModel.isByValue()
                quantityModel.setByValue(isByValue)
            }
        } else {
            // setOnClickListener marks the view clickable even when given null, so clickability is
            // switched off afterwards.
            qtyLabelHolder.setOnClickListener(null)
            qtyLabelHolder.isClickable = false
        }
    }
}
