/*
 * Shows one non-cancellable tooltip step built from a TooltipData. The constructor passes fixed
 * settings to the Tooltip base class, and the init block fills in the title, message and button,
 * then wires their clicks back to the data's callbacks. On a non-final step the message is shown
 * and tapping it calls onDismiss, while the button calls onNext. On a final step the message is
 * hidden and the button calls onDismiss. getAnchorRect widens the anchor's screen rectangle by
 * anchorOffset on one side, chosen by gravity.
 */
package atws.shared.ui.tooltip

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView
import atws.shared.ui.TooltipData
import atws.shared.util.BaseUIUtil
import control.AllowedFeatures
import resources.DimenIds
import resources.LayoutIds
import resources.ViewIds

/**
 * backgroundAlpha is a resolved color only in white-label mode and null otherwise, and every
 * instance is built with cancellable false and consumeEvent true.
 */
open class ActionTooltip constructor(
        context: Context,
        toolTipData: TooltipData
) : Tooltip(
        context = context,
        innerLayoutId = LayoutIds.action_tooltip,
        interceptViewId = null,
        arrowColor = BaseUIUtil.resolveColor(context, DimenIds.tooltip_arrow_color),
        gravity = toolTipData.gravity,
        cancellable = false,
        filterView = null,
        consumeEvent = true,
        backgroundAlpha = if (AllowedFeatures.isWhiteLabelMode)
            BaseUIUtil.resolveColor(context, DimenIds.tooltip_background)
        else
            null
) {

    init {
        contentView.isClickable = true
        contentView.findViewById<TextView>(ViewIds.tooltip_title).text = toolTipData.title
        contentView.findViewById<TextView>(ViewIds.tooltip_message).apply {
            text = toolTipData.message
            visibility = if (!toolTipData.isFinal) View.VISIBLE else View.GONE
            if (!toolTipData.isFinal) setOnClickListener { v -> onLinkClicked(toolTipData, v) }
        }
        contentView.findViewById<Button>(ViewIds.tooltip_button).apply {
            text = toolTipData.description
            if (toolTipData.isFinal) {
                setOnClickListener { v -> onConfirmClicked(toolTipData, v) }
            } else {
                setOnClickListener { v -> onCancelClicked(toolTipData, v) }
            }
        }
    }

    override fun isClippingEnabled(): Boolean = false

    /**
     * Only the vertical part of gravity matters here. For example, with the anchor visible from
     * y=100 to 200 and anchorOffset 10, TOP gives a bottom of 210 and BOTTOM gives a top of 90.
     * Any other vertical gravity leaves the anchor's global visible area unchanged.
     */
    override fun getAnchorRect(anchor: View): Rect = Rect().also { rect ->
        anchor.getGlobalVisibleRect(rect)
        when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
            Gravity.TOP -> rect.bottom += anchorOffset
            Gravity.BOTTOM -> rect.top -= anchorOffset
        }
    }

    companion object {
        private fun onLinkClicked(data: TooltipData, v: View?) {
            data.onDismiss?.invoke()
        }

        private fun onConfirmClicked(data: TooltipData, v: View?) {
            data.onDismiss?.invoke()
        }

        private fun onCancelClicked(data: TooltipData, v: View?) {
            data.onNext?.invoke()
        }
    }
}
