/*
 * Settings adapter for push-notification FYI options that is created with the push notifications
 * layout. It builds each setting row as a PushNotificationsSettingHolder, which changes only the
 * layout id from the base FyiSettingItem. The configuration, section data, parent and value
 * listener for a row are passed straight through to the base item.
 */
package app.fyi

import android.view.ViewGroup

import atws.app.R
import atws.shared.fyi.FyiSettingsAdapter
import atws.shared.fyi.FyiSettingsAdapter.FyiSettingItem
import atws.shared.fyi.FyiSettingsAdapter.FyiValueListener
import atws.shared.fyi.FyiSettingsListener
import atws.shared.fyi.FyiSettingsSubscriptionLogic.FyiConfigurationData
import atws.shared.fyi.FyiSettingsSubscriptionLogic.FyiSectionData
import fyi.FyiItem

class PushNotificationsFyiSettings(provider: FyiSettingsListener) : FyiSettingsAdapter(provider, R.layout.impact_fyi_settings_push_notifications) {
    protected class PushNotificationsSettingHolder(fyiConfig: FyiItem,
                                         configurationData: FyiConfigurationData,
                                         sectionData: FyiSectionData,
                                         parent: ViewGroup,
                                         listener: FyiValueListener,
                                         provider: FyiSettingsListener
    ) : FyiSettingItem(fyiConfig, configurationData, sectionData, parent, listener) {
        /**
         * Overrides the layout id reported to the base setting item for each push-notification
         * row.
         */
        override fun getLayoutId(): Int {
            return R.layout.impact_fyi_setting;
        }
    }

    /**
     * Called once for each setting row; every argument is forwarded unchanged to the holder's
     * constructor.
     */
    override fun createRow(fyiConfig: FyiItem, configurationData: FyiConfigurationData, sectionData: FyiSectionData, container: ViewGroup, listener: FyiValueListener, provider: FyiSettingsListener): FyiSettingItem {
        return PushNotificationsSettingHolder(fyiConfig, configurationData, sectionData, container, listener, provider)
    }
}
