package atws.activity.contractdetails4

import android.view.View
import android.view.ViewGroup

import com.google.android.material.bottomsheet.BottomSheetBehavior

import atws.app.R
import text.Logger
import utils.NamedLogger

/**
 * A contract details screen's bottom sheet (R.id.bottom_sheet): its state and shown height, a listener told that height as
 * the sheet moves, and the orders header at the top of its content. Without a BottomSheetBehavior on the view (a sheet
 * that is not a CoordinatorLayout child) it counts as expanded at its full height.
 */
abstract class BottomSheetViewHolder(private val bottomSheet: ViewGroup) {

    interface HeightListener {
        fun onHeightChanged(height: Int)
    }

    private val behavior: BottomSheetBehavior<ViewGroup>? =
        try {
            BottomSheetBehavior.from(bottomSheet)
        } catch (e: IllegalArgumentException) {
            null
        }

    private val heightListener: HeightListener? by lazy { createHeightListener() }
    private var orderHeaderView: View? = null
    private val logger: Logger by lazy { NamedLogger(loggerName()) }

    open val name: String
        get() = javaClass.simpleName

    init {
        behavior?.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(sheet: View, newState: Int) {
                notifyHeight()
            }

            override fun onSlide(sheet: View, slideOffset: Float) {
                notifyHeight()
            }
        })
    }

    open fun loggerName(): String = name

    fun logger(): Logger = logger

    fun bottomSheetView(): ViewGroup = bottomSheet

    /** The listener told the shown height of the sheet as it changes; none by default. */
    open fun createHeightListener(): HeightListener? = null

    /** The orders header goes at the top of the sheet's content, in place of an earlier one. */
    fun setOrderHeaderHolder(holder: BottomSheetSectionHolder) {
        val container = bottomSheet.findViewById<ViewGroup>(R.id.bottom_sheet_content_container) ?: bottomSheet
        orderHeaderView?.let { container.removeView(it) }
        orderHeaderView = holder.createView(container).also { container.addView(it, 0) }
    }

    /** After the views were restored: the listener hears the sheet's height again. */
    fun restoreState() {
        bottomSheet.post { notifyHeight() }
    }

    /** A BottomSheetBehavior STATE_*. */
    fun getSheetState(): Int = behavior?.state ?: BottomSheetBehavior.STATE_EXPANDED

    /** The part of the sheet on screen, in pixels. */
    fun getBottomSheetHeight(): Int {
        val parent = bottomSheet.parent as? View
        return if (behavior != null && parent != null && parent.height > 0) {
            (parent.height - bottomSheet.top).coerceIn(0, bottomSheet.height)
        } else {
            bottomSheet.height
        }
    }

    private fun notifyHeight() {
        heightListener?.onHeightChanged(getBottomSheetHeight())
    }
}
