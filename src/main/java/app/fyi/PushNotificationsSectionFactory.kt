/*
 * Settings controller that supplies PushNotificationsFyiSettings as its adapter for the given
 * listener; the bundle may be null and is passed only to the base controller.
 */
package app.fyi

import android.os.Bundle

import atws.shared.fyi.FyiSettingsAdapter
import atws.shared.fyi.FyiSettingsController
import atws.shared.fyi.FyiSettingsListener

class PushNotificationsSectionFactory(provider: FyiSettingsListener, bundle: Bundle?) : FyiSettingsController(provider, bundle) {
    override fun createAdapter(provider: FyiSettingsListener): FyiSettingsAdapter {
        return PushNotificationsFyiSettings(provider)
    }
}
