/*
 * Requests push registration after an app upgrade when the push id has not yet been reported to
 * telemetry. registerForPush checks both conditions and passes a PushTokenCallback, which logs an
 * analytics event on success and an error on failure.
 */
package app.promo

import atws.shared.app.Analytics
import atws.shared.app.BaseTwsPlatform
import atws.shared.persistent.AppConfig
import app.push.PushRegistrationManager
import utils.Logger2

/**
 * Registers for push notifications after an app upgrade if it is still needed.
 */
abstract class PromotionPush {

    class PushTokenCallback : PushRegistrationManager.RegistrationListener {
        override fun onSuccess(result: PushRegistrationManager.RegistrationResult?) {
            Analytics.logEvent(Analytics.Event.FIREBASE_NEW_TOKEN)
        }

        override fun onError(error: String?) {
            Logger2.err("PromotionPushManager.registerForPushIfNeeded() error = $error")
        }
    }

    companion object {
        @JvmStatic
        fun registerForPush() {
            // Any upgrade state other than UPGRADE, or a push id already reported, skips
            // registration.
            if (BaseTwsPlatform.getUpgradeState() == BaseTwsPlatform.UpgradeState.UPGRADE && !AppConfig.instance.isPushIdToTelemetryReported) PushRegistrationManager.getInstance().register(PushTokenCallback())
        }
    }
}
