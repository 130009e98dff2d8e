/*
 * Customizes the base maintenance bottom sheet with the impact border colour for its divider and
 * the impact maintenance icon.
 */
package atws.impact.login

import android.content.Context
import atws.app.R
import atws.shared.activity.login.BaseMaintenanceBottomSheetFragment
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil

class ImpactMaintenanceBottomSheetFragment : BaseMaintenanceBottomSheetFragment() {
    override fun dividerBackgroundColor(context: Context): Int = BaseUIUtil.resolveColor(context, R.attr.impact_border)
    override fun maintenanceIconResourceId(): Int = R.drawable.ic_impact_maintenance

    companion object {
        /**
         * Factory returned to ImpactLoginActivity.createMaintenanceBottomSheet.
         */
        fun createInstance(): TwsBottomSheetDialogFragment = ImpactMaintenanceBottomSheetFragment()
    }
}
