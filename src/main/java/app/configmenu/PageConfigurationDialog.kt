/*
 * Bottom-sheet dialog that lists a host page's config menu items. Construction inflates the sheet,
 * routes cancel to the host's dismiss call, then builds the list: populateItems takes the host's
 * items, adds report-problem, debug-hotkey and feedback entries when their conditions hold, and
 * hands them to renderItems, which rebuilds the container's child views. Visibility flags arriving
 * through onConfigItemsReceived are kept in propertyValues keyed by title and hide matching items
 * on the next render; both callbacks re-run populateItems.
 */
package app.configmenu

import android.app.Activity
import android.content.DialogInterface
import android.util.Pair
import android.view.ViewGroup
import atws.activity.base.DebugHotKeyManager
import atws.activity.base.IFeedbackProvider
import atws.app.R
import atws.shared.activity.configmenu.ConfigMenuCallback
import atws.shared.activity.configmenu.ConfigMenuHost
import atws.shared.activity.configmenu.PageConfigContext
import atws.shared.log.Uploader
import atws.shared.persistent.AppConfig
import atws.shared.ui.WrappedBottomSheetDialog
import atws.shared.util.BaseUIUtil
import atws.shared.util.ThemeUtil
import control.AllowedFeatures
import app.resources2.ResourceStrings
import text.StringUtils
import utils.Logger2
import utils.MacAddressProvider

class PageConfigurationDialog(private val activity: Activity, private val pageConfigurable: ConfigMenuHost, isMarkets: Boolean) :
    WrappedBottomSheetDialog(
        activity,
        if (ThemeUtil.isDarkTheme(activity) && isMarkets) R.style.TwsBottomSheetConfigDialogDark else R.style.TwsBottomSheetConfigDialog
    ), ConfigMenuCallback {

    /**
     * Title to visibility flag: a title with no entry is shown, a false entry hides that item on
     * render.
     */
    private val propertyValues = HashMap<String, Boolean>()
    private var contentView: ViewGroup? = null

    init {
        this.setOwnerActivity(activity)
        contentView =
            this.layoutInflater.inflate(R.layout.page_config_menu_bottom_sheet, null) as ViewGroup
        this.setContentView(contentView!!)
        // Cancelling goes through the host's dismiss method rather than only closing the sheet.
        this.setOnCancelListener(DialogInterface.OnCancelListener { pageConfigurable.dismissPageConfigurationDialog() })
        // Must run after setContentView, since renderItems reads contentView.
        populateItems()
    }

    /**
     * Appends one feedback entry, returning early if the list already has one, so repeated calls
     * on the same list add it once.
     */
    private fun addFeedbackItem(items: MutableList<PageConfigContext>) {
        for (item in items) {
            if (item.type() === PageConfigContext.PageConfigType.FEEDBACK) return
        }
        items.add(
            PageConfigContext(
                null,
                PageConfigContext.PageConfigType.FEEDBACK,
                null,
                null,
                true,
                "Feedback",
                null
            )
        )
    }

    private fun renderItems(parent: ViewGroup, items: List<PageConfigContext>) {
        val pageItemsContainer: ViewGroup = parent.findViewById(R.id.page_items_container)

        //clear
        pageItemsContainer.removeAllViews()

        // With no items the container stays empty after the clear above.
        if (!Logger2.isEmpty(items)) {
            val marginRight = ResourceStrings.getDimen(R.dimen.page_config_dialog_background_stroke_width)

            //the feedback item is shown only if the activity allows feedback
            val feedbackAllowed =
                activity is IFeedbackProvider && (activity as IFeedbackProvider).allowFeedback()

            for (item in items) {
                val dataPropertyValue =
                    if (StringUtils.isNotEmpty(item.title())) propertyValues[item.title()] else null
                // An item with no title or no received flag defaults to visible; e.g.
                // propertyValues {"Sort"=false} hides only the item titled "Sort".
                val isItemVisible = dataPropertyValue ?: true

                //skip hidden items and the feedback item if feedback is not allowed
                if ((!feedbackAllowed && item.type() === PageConfigContext.PageConfigType.FEEDBACK) || !isItemVisible) continue

                // Each item gets its own holder inflated against the container, and the holder's
                // root view is what gets added.
                val configItemViewHolder =
                    PageConfigViewHolder(item, layoutInflater, pageItemsContainer, pageConfigurable, activity, true)
                val itemLayoutView = configItemViewHolder.rootView

                if (PageConfigContext.PageConfigType.SEPARATOR === item.type()) {
                    //separator line with optional spacing above and below
                    val layoutParams = ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        BaseUIUtil.dpToPixels(1)
                    )
                    // Inset on both sides by the background stroke width; nav_s spacing above or
                    // below only where the item asks for it.
                    layoutParams.setMargins(
                        marginRight,
                        if (item.hasTopMargin()) ResourceStrings.getDimen(R.dimen.nav_s) else 0,
                        marginRight,
                        if (item.hasBottomMargin()) ResourceStrings.getDimen(R.dimen.nav_s) else 0)

                    pageItemsContainer.addView(itemLayoutView, layoutParams)
                } else {
                    pageItemsContainer.addView(itemLayoutView)
                }
            }
        }
    }

    /**
     * Re-fetches the host's items on every call, so it also serves as the refresh after the menu
     * closes or flags arrive.
     */
    private fun populateItems() {
        val pageConfigItems = pageConfigurable.configItemsList()

        if (AppConfig.instance.isExtendedLog) addReportProblemItem(activity, pageConfigItems)

        // Debug hotkey entry needs an impact build, a secure MAC provider and extended logging all
        // at once.
        if (AllowedFeatures.isImpactBuild() && MacAddressProvider.getInstance().isSecure && AppConfig.instance.isExtendedLog) {
            pageConfigItems.add(
                PageConfigContext(
                    ResourceStrings.getString(R.string.INVOKE_DEBUG_KEY),
                    PageConfigContext.PageConfigType.ACTION,
                    Runnable {
                        // After one failure to open, dialogsSuppressed is set, so later taps do
                        // nothing while it stays set.
                        if (!BaseUIUtil.dialogsSuppressed)
                            try {
                                DebugHotKeyManager.open(activity)
                            } catch (ex: Exception) {
                                BaseUIUtil.dialogsSuppressed = true
                                Logger2.error("PrivateHotKeyManager access error: $ex", ex)
                            }
                    },
                    null,
                    "InvokeDebugHotKey"
                )
            )
        }

        // Feedback is never added in impact builds; renderItems checks the activity's permission
        // again and drops a feedback item when it is not allowed.
        if (!AllowedFeatures.isImpactBuild()) {
            // Local copy lets the is check smart-cast for the allowFeedback call.
            val activity = activity
            if (activity is IFeedbackProvider && activity.allowFeedback()) {
                addFeedbackItem(pageConfigItems)
            }
        }

        renderItems(contentView!!, pageConfigItems)
    }

    override fun onConfigMenuDismissed() {
        populateItems()
    }

    /**
     * Each element must be a Pair of title and Boolean, otherwise the casts throw, as does a null
     * list. Empty titles are logged and skipped, a later duplicate overwrites an earlier one, then
     * the list is rebuilt.
     */
    override fun onConfigItemsReceived(list: List<*>?) {
        for (configItem in list!!) {
            val property = (configItem as Pair<*, *>).first?.toString() ?: ""
            val value = configItem.second as Boolean
            if (StringUtils.isNotEmpty(property)) {
                propertyValues.put(property, value)
            } else {
                Logger2.warn("PageConfigurationDialog: property 'title' is mandatory .")
            }
        }
        populateItems()
    }

    companion object {

        /**
         * Dedupes by comparing titles with the localized REPORT_PROBLEM string, then appends an
         * action that uploads a user diagnostics report.
         */
        private fun addReportProblemItem(activity: Activity, items: MutableList<PageConfigContext>) {
            for (item in items) {
                if (Logger2.isEqual(item.title(), ResourceStrings.getString(R.string.REPORT_PROBLEM)))
                    return
            }

            items.add(
                PageConfigContext(
                    ResourceStrings.getString(R.string.REPORT_PROBLEM),
                    PageConfigContext.PageConfigType.ACTION,
                    Runnable { Uploader.sendReport(activity, true, Uploader.LogType.USER) },
                    null, "UploadDiagnostics"
                )
            )
        }

    }
}
