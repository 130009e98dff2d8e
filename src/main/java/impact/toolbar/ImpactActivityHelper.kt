/*
 * Adapts the base activity helper for this app variant and places chooser panels in the toolbar.
 * On a feature-intro request it shows a complete-application bottom sheet when that dialog says it
 * should show; otherwise it defers to the activity's own feature-intro check. It also supplies its
 * own navigation menu. Both companion choosers go through one shared helper, which builds a panel
 * only when no view with that panel's tag is already in the toolbar.
 */
package impact.toolbar

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import app.alerts2.Dialogs
import app.impact3.ImpactNavMenu
import app.resources2.ResourceStrings
import atws.activity.base.BaseActivity
import atws.activity.base.BaseActivityHelper
import atws.activity.base.ToolbarHost
import atws.activity.navmenu.NavMenuDrawerBase
import atws.app.R
import atws.impact.dialogs.openaccount.ImpactCompleteApplicationBottomSheetDialog

open class ImpactActivityHelper(activityInterface: BaseActivityHelper.ActivityCallbacks) : BaseActivityHelper(activityInterface) {

    override fun showFeatureIntroActivity(activity: Activity) {
        val companion = ImpactCompleteApplicationBottomSheetDialog.Companion
        if (companion.shouldShow()) {
            // If the bottom sheet should show but the activity is not a FragmentActivity, nothing
            // is shown and the feature-intro check is skipped as well.
            if (activity is FragmentActivity) {
                companion.show(activity.supportFragmentManager, R.string.IMPACT_COMPLETEAPP_HEADLINE_1)
            }
        } else {
            if (activity is Dialogs.FeatureIntroHost) {
                activity.checkFeatureIntro()
            }
        }
    }

    override fun createNavMenuFragment(view: View?, activity: BaseActivity<*>): NavMenuDrawerBase {
        return ImpactNavMenu(view, activity)
    }

    companion object {

        fun showAccountChooser(r: ToolbarHost?) {
            if (r != null) {
                addToolbarPanel(
                    r, "acc_chooser", R.layout.impact_account_chooser_panel,
                    ResourceStrings.getDimensionPixelSize(R.dimen.impact_account_chooser_width), 0, 0
                )
            }
        }

        fun showExchangeChooser(r: ToolbarHost?) {
            if (r != null) {
                addToolbarPanel(
                    r, "exchange_chooser",
                    R.layout.impact_exchange_chooser_panel,
                    ResourceStrings.getDimensionPixelSize(R.dimen.impact_account_chooser_width),
                    0,
                    ResourceStrings.getDimensionPixelSize(R.dimen.impact_s)
                )
            }
        }

        private fun addToolbarPanel(
                r: ToolbarHost,
                panelTag: String,
                layoutRes: Int,
                width: Int,
                startMargin: Int,
                endMargin: Int
        ) {
            // The tag is the lookup key, so calling the same chooser twice leaves the toolbar
            // untouched. Calling the other chooser clears the first one's panel, along with any
            // other tool views, before adding its own.
            if (r.findViewInToolbar(panelTag).isEmpty()) {
                r.clearToolbarToolViews()
                r.addToolbarCustomToolView(
                    layoutRes, width, LinearLayout.LayoutParams.WRAP_CONTENT,
                    startMargin, endMargin, Gravity.END, panelTag
                )
                // The refresh comes after the add so the toolbar redraws with the new panel.
                r.refreshToolbar()
            }
        }
    }
}
