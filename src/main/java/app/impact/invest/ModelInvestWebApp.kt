/*
 * Handles messages sent from an SSO-backed REST web app page. When a message has the action
 * "invest", its "data" object supplies a model name. That name is stored in modelName and the
 * invest screen is opened with it as the "model" extra parameter. Every message, "invest" or not,
 * is then passed to the base handler, and its result is returned.
 */
package app.impact.invest

import androidx.fragment.app.FragmentActivity
import atws.activity.portfolio.ActivityLauncher
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.activity.melneno.restapiwebapp.SsoSkipUrlLogic
import atws.impact.explore.iainvest.IAInvestActivity
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.web.WebAppParams
import org.json.JSONObject
import ssoserver.ServerRequest

class ModelInvestWebApp(key: SubscriptionKey, initParams: WebAppParams?) : RestWebAppSubscription(key, initParams) {
    var modelName: String? = null

    override fun createUrlLogic(): RestWebAppUrlLogic = SsoSkipUrlLogic(rawInitData, this)

    override fun handleAction(rawMessage: JSONObject, page: String?): String? {
        if (rawMessage.getString("action") == "invest") {
            val data = rawMessage.getJSONObject("data")
            modelName = data.optString("model")

            // No screen opens when there is no activity or it is not a FragmentActivity, but
            // modelName is still updated.
            activity()?.let { activity ->
                if (activity is FragmentActivity) {
                    ActivityLauncher.open(
                        activity,
                        ServerRequest.create().extraParams(mapOf("model" to modelName)),
                        IAInvestActivity::class.java
                    )
                }
            }
        }
        return super.handleAction(rawMessage, page)
    }
}
