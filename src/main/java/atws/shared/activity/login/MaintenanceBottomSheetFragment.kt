/*
 * Maintenance bottom sheet that gives its base fragment the maintenance icon and a divider color
 * resolved from the given context; newInstance returns it typed as the general
 * TwsBottomSheetDialogFragment.
 */
package atws.shared.activity.login

import android.content.Context
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import resources.DimenIds
import resources.DrawableIds

class MaintenanceBottomSheetFragment : BaseMaintenanceBottomSheetFragment() {

    override fun maintenanceIconResourceId(): Int = DrawableIds.maintenance_icon

    override fun dividerBackgroundColor(context: Context): Int = BaseUIUtil.resolveColor(context, DimenIds.divider_background)

    companion object {
        @JvmStatic
        fun newInstance(): TwsBottomSheetDialogFragment = MaintenanceBottomSheetFragment()
    }
}
