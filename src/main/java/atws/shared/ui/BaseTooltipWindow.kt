/*
 * Shows a step-by-step tour over an activity in a full-screen translucent panel window. show adds
 * rootLayout to the WindowManager and draws the step at currentIntro. Each step snapshots its
 * anchor view into a bitmap, places that copy at the anchor's window position over the dimmed
 * background, and adds the subclass-created tooltip beside it. nextIntro advances, and dismiss
 * removes the window and notifies the listener. saveState and restoreStateAndShow carry the step
 * index across recreation.
 */
package atws.shared.ui

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.transition.TransitionManager
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat

import atws.shared.ui.tooltip.ActionTooltip
import atws.shared.ui.tooltip.Tooltip
import atws.shared.util.BaseUIUtil

import resources.ColorRes
import resources.DimenRes
import resources.DrawableIds

import utils.Logger2

import app.resources2.ResourceStrings

abstract class BaseTooltipWindow(val activity: Activity, contentView: View) {

    /**
     * Index into tooltips of the step on screen; nextIntro does no bounds check, so callers must
     * stop advancing at the last entry.
     */
    private var currentIntro = 0
    private val layoutParams = WindowManager.LayoutParams()
    @get:JvmName("isShowing")
    var showing = false
        private set
    /**
     * Set only when createTooltip returns an ActionTooltip; other Tooltip kinds are never hidden
     * explicitly and go away only through removeAllViews.
     */
    private var currentTooltip: ActionTooltip? = null
    private val cutoutSize = ResourceStrings.getDimension(DimenRes.tooltipCutoutSize)
    abstract val instanceId: Int
    abstract val tooltips: List<TooltipData>
    /**
     * Back is handled here only when the window is dismissable, because only then is the panel
     * focusable and able to receive key events.
     */
    private val rootLayout: ViewGroup = object : FrameLayout(activity) {
        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            return if (isDismissable && event.keyCode == KeyEvent.KEYCODE_BACK) {
                dismiss()
                true
            } else {
                super.dispatchKeyEvent(event)
            }
        }
    }
    private var dismissListener: DismissListener? = null
    fun setDismissListener(dismissListener: DismissListener?) {
        this.dismissListener = dismissListener
    }

    /**
     * isDismissable is read here, during base-class construction, so an override must not depend
     * on subclass fields, which are not yet initialized.
     */
    init {
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.format = PixelFormat.TRANSLUCENT
        // A non-dismissable panel is made non-focusable so keys keep going to the activity beneath
        // it.
        layoutParams.flags = if (isDismissable) {
            WindowManager.LayoutParams.FLAG_LAYOUT_ATTACHED_IN_DECOR
        } else {
            WindowManager.LayoutParams.FLAG_LAYOUT_ATTACHED_IN_DECOR or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        }
        rootLayout.setBackgroundColor(ContextCompat.getColor(activity, ColorRes.overlayBackground))
        if (isDismissable) {
            // Marking the layout clickable makes it claim the down event, so the matching up event
            // reaches this listener and any tap closes the overlay.
            rootLayout.isClickable = true
            rootLayout.setOnTouchListener { view, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    dismiss()
                    true
                } else {
                    false
                }
            }
        }
        // When the host content leaves its window, the overlay is removed too if it is showing;
        // the listener unregisters itself, so only the first detach is handled.
        contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) {
                if (showing) {
                    dismiss()
                }
                v.removeOnAttachStateChangeListener(this)
            }
        })
    }

    open val isDismissable: Boolean
        get() = false

    open fun createTooltip(toolTipData: TooltipData): Tooltip {
        return ActionTooltip(activity, toolTipData)
    }

    fun dismiss() {
        showing = false
        clearTooltip()
        val wm = rootLayout.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.removeView(rootLayout)
        if (dismissListener != null) {
            dismissListener!!.onDismiss()
        }
    }

    /**
     * Rejects a missing anchor or one with no laid-out width or height, logging the debug name; a
     * zero-size anchor cannot be captured into a bitmap.
     */
    fun isTargetValid(debugName: String?, targetView: View?): Boolean {
        if (targetView == null) {
            Logger2.log("BaseTooltipWindow tooltip ($debugName) cannot be displayed as targetView is not found")
            return false
        } else if (targetView.width <= 0 || targetView.height <= 0) {
            Logger2.log("BaseTooltipWindow tooltip ($debugName) cannot be displayed because targetView has zero dimension (width = " + targetView.width + ", height = " + targetView.height + ").")
            return false
        }
        return true
    }

    fun nextIntro() {
        currentIntro++
        showCurrentTooltip()
    }

    /**
     * Waits for the next global layout of attachedView so anchor views have their sizes and pass
     * isTargetValid; the observer is fetched again at removal because a view's ViewTreeObserver
     * can be replaced.
     */
    fun restoreStateAndShow(savedInstanceState: Bundle, attachedView: View) {
        currentIntro = savedInstanceState.getInt(SAVED_INSTANCE_CURRENT_INTRO)
        val viewTreeObserver = attachedView.viewTreeObserver
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (!showing) {
                    show()
                }
                val viewTreeObserver = attachedView.viewTreeObserver
                viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    /**
     * Writes nothing when hidden, so isSavedStateFor then finds no flag and returns false.
     */
    fun saveState(outState: Bundle) {
        if (showing) {
            outState.putInt(SAVED_INSTANCE_CURRENT_INTRO, currentIntro)
            outState.putBoolean(SAVE_INSTANCE_SHOW_QUICK_TOUR_ITEMS, showing)
            outState.putInt(SAVE_INSTANCE_ID, instanceId)
        }
    }

    fun clearTooltip() {
        TransitionManager.beginDelayedTransition(rootLayout)
        if (currentTooltip != null) {
            currentTooltip!!.hide()
            currentTooltip = null
        }
        rootLayout.removeAllViews()
    }

    fun show() {
        showing = true
        val wm = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.addView(rootLayout, layoutParams)
        showCurrentTooltip()
    }

    /**
     * An anchor that is missing or not laid out ends the whole tour rather than skipping to the
     * next step.
     */
    fun showCurrentTooltip() {
        clearTooltip()
        val currentTooltip = tooltips[currentIntro]
        val anchorView = activity.findViewById<View>(currentTooltip.anchorId)
        if (!isTargetValid(currentTooltip.debugName, anchorView)) {
            dismiss()
            return
        }

        //get bitmap with background
        val bitmap = Bitmap.createBitmap(anchorView.width, anchorView.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        anchorView.draw(canvas)
        val anchorCenter = IntArray(2)
        anchorView.getLocationInWindow(anchorCenter)
        val layerDrawable: LayerDrawable
        // alignEnd crops the snapshot to a centred cutoutSize square and layers it over the hole
        // drawable, with the crop centred as layer 1. Example with an anchor 100 wide, 60 high and
        // cutoutSize 48: left 26, top 6, a 48 by 48 crop, and the position moves right 26 and down
        // 6. With an anchor 40 high, top is 0, the full height is kept, and the position moves up
        // 4.
        if (currentTooltip.alignEnd) {
            val holeDrawable = AppCompatResources.getDrawable(activity, DrawableIds.tooltipHole)
            val h = bitmap.height
            val w = bitmap.width
            val top = if (h > cutoutSize) (h - cutoutSize) / 2 else 0
            val left = if (w > cutoutSize) (w - cutoutSize) / 2 else 0
            anchorCenter[1] += (h - cutoutSize) / 2
            anchorCenter[0] += (w - cutoutSize) / 2
            val cutoutBackground = Bitmap.createBitmap(bitmap, left, top, w - left * 2, h - top * 2)
            layerDrawable = LayerDrawable(arrayOf(holeDrawable, BitmapDrawable(activity.resources, cutoutBackground)))
            layerDrawable.setLayerGravity(1, Gravity.CENTER)
        } else {
            layerDrawable = LayerDrawable(arrayOf(BitmapDrawable(activity.resources, bitmap)))
        }
        val insets = anchorView.rootWindowInsets
        // Window coordinates are reduced by the left and top system window insets before becoming
        // margins inside rootLayout.
        if (insets != null) {
            anchorCenter[0] -= insets.systemWindowInsetLeft
            anchorCenter[1] -= insets.systemWindowInsetTop
        }
        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.leftMargin = anchorCenter[0]
        layoutParams.topMargin = anchorCenter[1]
        layoutParams.gravity = Gravity.LEFT
        val anchorImaveView = ImageView(activity)
        anchorImaveView.setImageDrawable(layerDrawable)
        TransitionManager.beginDelayedTransition(rootLayout)
        rootLayout.addView(anchorImaveView, layoutParams)
        val layoutTooltip = FrameLayout(activity)
        val layoutTooltipParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The tooltip container fills rootLayout minus 8dp at each horizontal edge and is added
        // after the snapshot, so it draws above it.
        val margin = BaseUIUtil.dpToPx(8)
        layoutTooltipParams.marginStart = margin
        layoutTooltipParams.marginEnd = margin
        layoutTooltip.layoutParams = layoutTooltipParams
        rootLayout.addView(layoutTooltip)
        val tooltip = createTooltip(currentTooltip)
        this.currentTooltip = tooltip as? ActionTooltip
        Tooltip.show(layoutTooltip, tooltip, anchorImaveView)
    }

    interface DismissListener {
        fun onDismiss()
    }

    interface ImpactTooltipListener {
        fun showImpactTooltip()
    }

    companion object {
        private const val SAVED_INSTANCE_CURRENT_INTRO = "SAVED_INSTANCE_CURRENT_INTRO"
        private const val SAVE_INSTANCE_SHOW_QUICK_TOUR_ITEMS = "SAVE_INSTANCE_SHOW_QUICK_TOUR_ITEMS"
        private const val SAVE_INSTANCE_ID = "SAVE_INSTANCE_ID"
        /**
         * True only when the Bundle was written by saveState of a showing window with a matching
         * instanceId; a missing id defaults to -1.
         */
        fun isSavedStateFor(savedInstanceState: Bundle, instanceId: Int): Boolean {
            return savedInstanceState.getBoolean(SAVE_INSTANCE_SHOW_QUICK_TOUR_ITEMS, false) && savedInstanceState.getInt(
            SAVE_INSTANCE_ID, -1) == instanceId
        }
    }
}
