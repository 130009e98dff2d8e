/*
 * Shows or hides a given badge view according to whether the conditional-orders intro currently
 * allows its badge to be shown.
 */
package atws.shared.activity.orders

import android.view.View
import atws.shared.persistent.OrderEntryIntro
import atws.shared.util.BaseUIUtil

internal object BadgeVisibilityUpdater {
    fun update(badge: View?) {
        BaseUIUtil.setVisible(
            badge,
            OrderEntryIntro.CONDITIONAL_ORDERS.badgeCanBeShown()
        )
    }
}
