/*
 * A quantity row for the order status details. Outside restricted mode, its info icon opens the
 * status description screen and gets a widened tap area. Both views are looked up once at
 * construction and may be absent, in which case no listener is attached and the row still works.
 */
package activity.orders.editor

import android.content.Intent
import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import atws.app.R
import atws.impact.orders.orderstatus.ImpactOrderStatusDescriptionActivity
import atws.shared.activity.orders.FieldViewsBuilder
import atws.shared.activity.orders.oe2.Oe2EditorType
import control.AllowedFeatures

class OrderStatusDetailsEditor(orderParamItem: OrderEditorBase, params: FieldViewsBuilder) : ImpactQuantityRow(Oe2EditorType.ORDER_STATUS_DETAILS, orderParamItem, params) {

    val statusDescriptionView: TextView? = rootView.findViewById(R.id.order_status_description)
    val statusInfoIcon: ImageView? = rootView.findViewById(R.id.order_status_info_icon)

    init {
        if (!AllowedFeatures.isRestrictedMode()) {
            statusInfoIcon?.setOnClickListener {
                val intent = Intent(it.context, ImpactOrderStatusDescriptionActivity::class.java)
                it.context.startActivity(intent)
            }
            // The delegate is rebuilt after each layout change, so the enlarged rect follows the
            // icon when it moves or resizes.
            statusInfoIcon?.addOnLayoutChangeListener(onInfoIconLayoutChangeListener())
        }
    }

    // Enlarges the touch area of the info icon via the parent's touch delegate
    private fun onInfoIconLayoutChangeListener(): View.OnLayoutChangeListener = View.OnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
        val hitRect = Rect()
        view.getHitRect(hitRect)
        val parent = view.parent as View
        // The dimension is negated so that inset grows the rect outward on every side; for
        // example, an extension of 10px turns a 24px square hit rect into a 44px one.
        val offset = view.resources.getDimensionPixelSize(R.dimen.impact_logo_touch_extension) * -1
        hitRect.inset(offset, offset)
        // This replaces any touch delegate the parent already had.
        parent.touchDelegate = TouchDelegate(hitRect, view)
    }
}
