/*
 * Builds the navigation menu's item map from the legacy table model when the app setting asks for
 * the legacy menu, and from the account menu builder otherwise; feature flag queries always go to
 * the table model.
 */
package atws.activity.navmenu

import android.content.Context
import atws.activity.navmenu.accountmenu.AccountMenuBuilder
import atws.shared.persistent.AppSettings

object NavMenuConfigProvider : ActionsLoader() {
    override fun buildItems(context: Context): Map<*, *> {
        // The setting is read on every build, so a mode change applies the next time items are
        // built.
        return if (AppSettings.AppMode.isShowLegacyMenu()) {
            TableModel.buildMenuItems(context)
        } else {
            AccountMenuBuilder.buildAccountMenuItems(context)
        }
    }

    fun isFeatureOn(): Boolean {
        return TableModel.isFeatureOn()
    }

    fun getFeatureValue(featureName: String?): Int {
        return TableModel.getFeatureValue(featureName)
    }
}
