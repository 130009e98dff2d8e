package promo

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import atws.activity.promotion.PromotionBottomSheetDialogFragment
import atws.shared.app.AppStartupParamsMgr

/**
 * Shows the promotion sheet once per login when the app was opened for a campaign (the push_type and
 * campaign_params startup parameters that the sheet reads).
 */
object PromoManager {

    @Volatile
    private var shown = false

    fun onLogin(activity: Activity?) {
        val params = AppStartupParamsMgr.getInstance().appOpenParams()
        if (shown || activity !is FragmentActivity || (params["push_type"] == null && params["campaign_params"] == null)) {
            return
        }
        shown = true
        PromotionBottomSheetDialogFragment.show(activity.supportFragmentManager)
    }

    /** Forgets the shown sheet: the next login may show it again. */
    fun reset() {
        shown = false
    }
}
