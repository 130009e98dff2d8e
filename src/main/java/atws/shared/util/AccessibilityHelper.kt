/*
 * Static helpers, callable from Java through @JvmStatic, that query the system
 * AccessibilityManager and install accessibility delegates on views. Most setters post their work
 * to the view, so the delegate replaces any earlier one only when the view's queue runs it.
 * setOrderedAccessibilityDelegate acts at once instead. A null context or view makes each call do
 * nothing.
 */
package atws.shared.util

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityManager.AccessibilityStateChangeListener
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import atws.shared.ui.table.TableColumn
import atws.shared.util.accessibility.ButtonAccessibilityDelegate
import atws.shared.util.accessibility.ColumnAccessibilityDelegate
import atws.shared.util.accessibility.ColumnSortAccessibilityDelegate
import atws.shared.util.accessibility.NoTooltipContentDescriptionAccessibilityDelegate
import atws.shared.util.accessibility.OrderedAccessibilityDelegate
import atws.shared.util.accessibility.PausedMarketDataAccessibilityDelegate
import app.resources2.ResourceStrings
import resources.StringIds

object AccessibilityHelper {

    @JvmStatic
    fun addStateChangeListener(context: Context?, listener: AccessibilityStateChangeListener) {
        // The as? cast yields null when the service is missing or of another type, and then the
        // listener is silently not registered. removeStateChangeListener needs the same listener
        // instance to undo this.
        val manager = context?.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        manager?.addAccessibilityStateChangeListener(listener)
    }

    /**
     * Returns true only when accessibility is enabled and at least one enabled service gives
     * spoken feedback. Services with other feedback types alone leave the result false.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isScreenReaderEnabled(context: Context?): Boolean {

        if (context != null) {

            val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager

            if (manager?.isEnabled == true) {

                val services = manager.getEnabledAccessibilityServiceList(
                        AccessibilityServiceInfo.FEEDBACK_SPOKEN)

                if (services.isNotEmpty()) {
                    return true
                }
            }
        }

        return false
    }

    @JvmStatic
    fun removeStateChangeListener(context: Context?, listener: AccessibilityStateChangeListener) {
        val manager = context?.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        manager?.removeAccessibilityStateChangeListener(listener)
    }

    @JvmStatic
    fun setButtonAccessibilityDelegate(view: View?) {
        // Posting defers the change until the view's message queue runs it, so a delegate set
        // synchronously after this call but before the post runs is overwritten by this one.
        view?.post {
            applyButtonAccessibilityDelegate(view)
        }
    }

    private fun applyButtonAccessibilityDelegate(view: View) {
        ViewCompat.setAccessibilityDelegate(view, ButtonAccessibilityDelegate())
    }

    @JvmStatic
    fun setColumnSortAccessibilityDelegate(view: View?) {
        view?.post {
            applyColumnSortAccessibilityDelegate(view)
        }
    }

    private fun applyColumnSortAccessibilityDelegate(view: View) {
        ViewCompat.setAccessibilityDelegate(view, ColumnSortAccessibilityDelegate())
    }

    @JvmStatic
    fun setNoTooltipAccessibilityDelegate(view: View?) {
        view?.post {
            applyNoTooltipAccessibilityDelegate(view)
        }
    }

    private fun applyNoTooltipAccessibilityDelegate(view: View) {
        ViewCompat.setAccessibilityDelegate(view, NoTooltipContentDescriptionAccessibilityDelegate())
    }

    /**
     * Installs a plain AccessibilityDelegateCompat, which replaces any custom delegate set earlier
     * with default behaviour.
     */
    @JvmStatic
    fun setDefaultAccessibilityDelegate(view: View?) {
        view?.post {
            applyDefaultAccessibilityDelegate(view)
        }
    }

    private fun applyDefaultAccessibilityDelegate(view: View) {
        ViewCompat.setAccessibilityDelegate(view, AccessibilityDelegateCompat())
    }

    /**
     * Each listed view found under rootView is hidden from accessibility on its own, and ids that
     * match no view are skipped. The full, unfiltered list is then handed to
     * OrderedAccessibilityDelegate on the root. Unlike the other setters, this runs immediately
     * and is not posted.
     */
    @JvmStatic
    fun setOrderedAccessibilityDelegate(rootView: View?, idsOrderForScreenReader: List<Number>) {
        if (rootView != null) {
            idsOrderForScreenReader.forEach { viewId: Number ->
                val view = rootView.findViewById<View>(viewId.toInt())
                    ?: return@forEach
                view.importantForAccessibility =
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            ViewCompat.setAccessibilityDelegate(rootView,
                    OrderedAccessibilityDelegate(
                            idsOrderForScreenReader
                    )
            )
        }
    }

    @JvmStatic
    fun setPausedMarketDataAccessibilityDelegate(view: View?) {
        view?.post {
            applyPausedMarketDataAccessibilityDelegate(view)
        }
    }

    private fun applyPausedMarketDataAccessibilityDelegate(view: View) {
        ViewCompat.setAccessibilityDelegate(view, PausedMarketDataAccessibilityDelegate())
    }

    @JvmStatic
    fun setColumnAccessibilityDelegate(view: View?) {
        view?.post {
            applyColumnAccessibilityDelegate(view)
        }
    }

    private fun applyColumnAccessibilityDelegate(view: View) {
        ViewCompat.setAccessibilityDelegate(view, ColumnAccessibilityDelegate())
    }

    /**
     * Appends the sort hint to the content description of sortable columns
     **/
    @JvmStatic
    fun appendNotSortableDescription(view: View?, column: TableColumn) {
        // Only sortable columns get the hint, and each call appends it again, so calling twice
        // repeats it. For a description of Price, the result is Price followed by a space and the
        // hint text.
        if (view != null && column.isSortable) {
            val description: CharSequence? = view.contentDescription
            val notSortableDescription = ResourceStrings.getString(StringIds.column_sort_hint)
            view.contentDescription = "$description $notSortableDescription"
        }
    }

}
