/*
 * Web view fragment for CQE login messages, where a feature flag decides whether the user may
 * leave with back or the toolbar navigation. onCreateGuarded reads the flag once into
 * preventCloseOnBackPress. Both back press handlers and navigationType branch on that field.
 * Telemetry sends an open event on first creation and a close event each time a back press is
 * allowed.
 */
package atws.activity.completelogin

import android.os.Bundle
import atws.activity.base.BackPressAction
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragment
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewSubscription
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.TwsToolbar
import atws.shared.web.WebAppParams
import control.TelemetryHelper
import org.json.JSONObject
import utils.AlertManager
import utils.FeaturesHelper
import utils.OptionalValue

class CompleteLoginCQEMessagesFragment : Gen2WebViewFragment() {

    /**
     * This stays null until onCreateGuarded runs. Each when below lets the user close only on
     * false, so null acts like true.
     */
    private var preventCloseOnBackPress: Boolean? = null

    override fun loggerName(): String = "CompleteLoginCQEMessagesFragment"

    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, params: WebAppParams?): Gen2WebViewSubscription {
        return Gen2WebViewSubscription(key, params)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        preventCloseOnBackPress = FeaturesHelper.instance().preventLoginMessagesClose()
        // The open event is reported only on a fresh start, so recreating the fragment after a
        // configuration change sends no second event.
        if (savedInstanceState == null) {
            reportOpenEvent()
        }
    }

    private fun reportCloseEvent() {
        AlertManager.instance().reportEvent(
            TelemetryHelper.interruptPayload("cqe_login_messages"),
            TELEMETRY_DEBUG_NAME
        )
    }

    private fun reportOpenEvent() {
        // The resulting payload is {"a":"open","c":"cqe_login_messages"}, plus an "f" entry with
        // the feature tag when closing is prevented.
        val obj = JSONObject().put("a", "open").put("c", "cqe_login_messages")
        if (preventCloseOnBackPress == true) {
            obj.put("f", FeaturesHelper.AbFeature.PREVENT_LOGIN_MESSAGES_CLOSE.tag())
        }
        AlertManager.instance().reportEvent(
            obj,
            TELEMETRY_DEBUG_NAME
        )
    }

    override fun backPressAction(): OptionalValue<BackPressAction> {
        // Both true and null fall to else and return DO_NOTHING, so back is swallowed and no close
        // event is sent.
        return when (preventCloseOnBackPress) {
            false -> {
                reportCloseEvent()
                super.backPressAction()
            }
            else -> OptionalValue.of(BACKPRESS_ACTION_PREVENT_CLOSE)
        }
    }

    /**
     * This applies the same rule once the web app has loaded: only false reports a close and
     * defers to the parent.
     */
    override fun backPressActionForLoadedWebApp(): BackPressAction = when (preventCloseOnBackPress) {
        false -> {
            reportCloseEvent()
            super.backPressActionForLoadedWebApp()
        }
        else -> BACKPRESS_ACTION_PREVENT_CLOSE
    }

    /**
     * While closing is blocked, the toolbar shows no navigation icon, so the toolbar offers no way
     * out either.
     */
    override fun navigationType(toolbar: TwsToolbar): TwsToolbar.NavDefaultDrawable = when (preventCloseOnBackPress) {
        false -> {
            super.navigationType(toolbar)
        }
        else -> TwsToolbar.NavDefaultDrawable.NONE
    }

    companion object {
        private val BACKPRESS_ACTION_PREVENT_CLOSE = BackPressAction.DO_NOTHING
        private const val TELEMETRY_DEBUG_NAME = "CQE Login messages"
    }
}
