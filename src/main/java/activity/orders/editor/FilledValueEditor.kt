/*
 * Shows the order's threshold as a formatted amount in the filled-value text view, and keeps the
 * editor's lock flag in step with the order's fields. applyOrderState takes its format settings
 * from orderRules2 and the data source, while onUpdate only sets isLocked.
 */
package activity.orders.editor

import android.widget.TextView
import app.orderedit.OrderQuantityModel
import atws.app.R
import atws.shared.activity.orders.FieldViewsBuilder
import orders.OrderFields
import orders.OrderRulesResponse

class FilledValueEditor(mode: OrderQuantityModel?, params: FieldViewsBuilder?) : OrderEditorBase(mode, params) {

    /**
     * Does nothing unless the order is rules-backed and the root view holds the filled-value view.
     */
    public override fun applyOrderState(order: OrderFields?) {
        if (order is OrderFields.RulesBackedOrderFields) {
            val orderFilledView = presenter?.getRootView()?.findViewById<TextView>(R.id.order_filled_value)
            val model = dataSource
            val rules = orderRules2
            // A null or non-numeric threshold falls back to 0.0 in the formatted text.
            val threshold = order.getThreshold() as? Number

            if (orderFilledView != null) {
                orderFilledView.text = OrderRulesResponse.formatAmount(
                    threshold?.toDouble() ?: .0,
                    false,
                    rules.sizeDisplay,
                    model.secType(),
                    order.getCurrencyCode(),
                    order.isSticky(),
                    model.side(),
                    true,
                    rules.decimalFormat
                )
            }
        }
    }

    override fun onUpdate() {
        // Lock state is copied from the order's fields on every update; unlocked until the order has come.
        isLocked = dataSource.orderFields?.isLocked() == true
    }
}
