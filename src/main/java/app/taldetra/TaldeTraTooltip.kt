/*
 * Shows a dismissable tooltip anchored to the impact feedback icon, with a dismiss action and a
 * give-feedback action that opens the feedback form. The base window builds each tooltip view
 * through createTooltip, which yields a FeedbackTooltipView that also shows a title and sets its
 * horizontal offset by layout direction. checkShown tests a saved Bundle for this window's state
 * using id 1, the same value as instanceId.
 */
package app.taldetra

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import atws.activity.base.BaseActivity
import atws.app.R
import atws.shared.ui.BaseTooltipWindow
import atws.shared.ui.TooltipData
import atws.shared.ui.tooltip.ActionTooltip
import atws.shared.ui.tooltip.Tooltip
import atws.shared.util.BaseUIUtil
import app.resources2.ResourceStrings
import utils.Logger

class TaldeTraTooltip(activity: BaseActivity<*>,
                            contentView: View) : BaseTooltipWindow(activity, contentView) {

    override val isDismissable = true
    /**
     * Must stay equal to the id checkShown passes to isSavedStateFor, or a restored shown state is
     * looked up under a different type.
     */
    override val instanceId = 1

    /**
     * Holds a single entry; the description fills the ${mobileTws} placeholder, gravity is
     * top-end, and the two function references wire the feedback and dismiss buttons.
     */
    override val tooltips = listOf(TooltipData(R.id.impact_feedback_icon,
            ResourceStrings.getStringWithPlaceholder(R.string.IMPACT_FEEDBACK_TOOLTIP_DESCRIPTION_2, "\${mobileTws}"),
            ResourceStrings.getString(R.string.DISMISS_LABEL),
            ResourceStrings.getString(R.string.IMPACT_GIVE_FEEDBACK), Gravity.TOP or Gravity.END, true, ::showFeedbackScreen, ::dismiss, "Feedback icon"))

    override fun createTooltip(toolTipData: TooltipData): Tooltip = FeedbackTooltipView(activity, toolTipData)

    companion object {
        @JvmStatic
        fun checkShown(savedInstanceState: Bundle) = BaseTooltipWindow.isSavedStateFor(savedInstanceState, 1)
    }

    // We use this to override behavior for RTL text:
    // the offset is placed on the side that matches the layout direction.

    class FeedbackTooltipView(context: Context, toolTipData: TooltipData) : ActionTooltip(context, toolTipData) {

        /**
         * The !! throws if the tooltip layout has no view with the title id.
         */
        init {
            contentView().findViewById<TextView>(R.id.title)!!.apply {
                visibility = View.VISIBLE
                text = ResourceStrings.getStringWithPlaceholder(R.string.IMPACT_FEEDBACK_TOOLTIP_TITLE_2, "\${mobileTws}")
            }
        }

        /**
         * Left-to-right layouts put the parent's right offset on the left and 0 on the right;
         * right-to-left layouts keep the parent's right offset on the right and 0 on the left.
         */
        override fun leftOffset(screenLocation: Rect, viewShown: Rect) = if (BaseUIUtil.isRtl()) 0 else super.rightOffset(screenLocation, viewShown)
        override fun rightOffset(screenLocation: Rect, viewShown: Rect) = if (BaseUIUtil.isRtl()) super.rightOffset(screenLocation, viewShown) else 0
        /**
         * The width wraps its content whatever offset is given.
         */
        override fun popupWidth(xOffset: Int) = ViewGroup.LayoutParams.WRAP_CONTENT
    }

    /**
     * Dismisses the tooltip first, then opens the form only when the activity is a BaseActivity,
     * logging an error otherwise.
     */
    private fun showFeedbackScreen() {
        dismiss()
        val currentActivity = activity
        if (currentActivity is BaseActivity<*>) {
            currentActivity.startFeedbackForm()
        } else {
            Logger("TaldeTraTooltip@${hashCode()}").err("Cannot start feedback as underlying activity is not a BaseActivity")
        }
    }
}
