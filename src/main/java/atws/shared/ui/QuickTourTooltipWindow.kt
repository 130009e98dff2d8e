/*
 * Defines a fixed three-step tour over the bottom navigation, the trade launchpad button and the
 * account icon, each step advancing with nextIntro and closing with dismiss. The last step uses
 * the cutout drawing, its own final description and the final flag.
 */
package atws.shared.ui

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View

import app.resources2.ResourceStrings

import resources.StringIds
import resources.ViewIds

class QuickTourTooltipWindow(activity: Activity, contentView: View) : BaseTooltipWindow(activity, contentView) {

    private var quickTourInstanceId = 0
    /**
     * These references must be declared above tooltips: property initializers run in order, and
     * the list captures them when it is built.
     */
    private val nextIntroReference = ::nextIntro
    private val dismissReference = ::dismiss
    override val instanceId: Int
        get() = quickTourInstanceId
    /**
     * Strings are resolved once, at construction.
     */
    override val tooltips: List<TooltipData> = run {
            val title = ResourceStrings.getString(StringIds.quickTourTitle)
            val description = ResourceStrings.getString(StringIds.quickTourDescription)

            listOf(
                    TooltipData(ViewIds.bottomNavigation,
                            ResourceStrings.getString(StringIds.quickTourBottomNavigation),
                            title, description, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, false,
                            nextIntroReference, dismissReference, "Bottom Navigation"),
                    TooltipData(ViewIds.tradeLaunchpadFab,
                            ResourceStrings.getString(StringIds.quickTourTradeLaunchpad),
                            title, description, Gravity.BOTTOM or Gravity.RIGHT, false,
                            nextIntroReference, dismissReference, "Trade Launchpad Fab"),
                    TooltipData(ViewIds.accountIcon,
                            ResourceStrings.getString(StringIds.quickTourAccount),
                            title, ResourceStrings.getString(StringIds.quickTourFinalDescription), Gravity.TOP, true,
                            nextIntroReference, dismissReference, "Account icon", true))
        }

    companion object {
        /**
         * Compares against 0, matching quickTourInstanceId, which nothing here changes.
         */
        @JvmStatic
        fun isQuickTourShown(savedInstanceState: Bundle): Boolean = isSavedStateFor(savedInstanceState, 0)
    }
}
