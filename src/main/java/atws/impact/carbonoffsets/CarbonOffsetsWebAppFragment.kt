/*
 * Runs the carbon offsets web app as a REST single-sign-on web app, backed by a subscription tied
 * to the account that is current when the subscription is built. The overrides turn on
 * privacy-mode and account-change support, use a scrolling layout and send back presses to the
 * loaded web app. onCreate retains the instance and then obtains the subscription.
 */
package atws.impact.carbonoffsets

import android.os.Bundle
import atws.activity.base.BackPressAction
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import app.carbon2.CarbonOffsetsWebApp
import control.ConnectionController
import melneno.WebAppType

class CarbonOffsetsWebAppFragment : RestWebAppFragment<CarbonOffsetsWebApp>() {

    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, params: WebAppParams?): CarbonOffsetsWebApp {
        // The key passed in is not used; a fresh createSubscriptionKey() is built, and the account
        // is read from ConnectionController at this moment.
        return CarbonOffsetsWebApp(createSubscriptionKey(), params, ConnectionController.getInstance().currentAccount)
    }

    override fun privacyModeSupport() = true

    override fun loggerName() = "CarbonOffsetsWebAppFragment"

    override fun supportsAccountChange() = true

    override fun closeOnNavMenuClick(): Boolean = true

    override fun getWebDrivenLayout() = R.layout.scrolling_web_driven_layout

    override fun webappType(): WebAppType = WebAppType.RestApi_SSO

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // Retaining the instance keeps the fragment, and the subscription obtained next, alive
        // across configuration changes instead of rebuilding them.
        retainInstance = true
        getOrCreateSubscription()
    }

    companion object {
        @JvmStatic
        fun getInstance(args: Bundle?): CarbonOffsetsWebAppFragment {
            val p = CarbonOffsetsWebAppFragment()
            p.arguments = args
            return p
        }
    }

    override fun backPressActionForLoadedWebApp() = BackPressAction.SEND_ACTION_TO_WEB_APP
}
