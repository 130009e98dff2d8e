/*
 * Shows one CES survey as a dialog web app and reacts to its close and refetch messages.
 * CesUrlLogic appends "type=effort" and the encoded request JSON that CustomerEffortScoreManager
 * builds for the trigger id to the URL. Dismissal through either path first asks the manager to
 * refresh its configs, then dismisses the fragment.
 */
package app.ces

import atws.activity.base.BaseActivity
import atws.activity.customereffortscore.CustomerEffortScoreWebAppFragment
import atws.activity.melneno.restapiwebapp.RestWebAppInitLogic
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import utils.StringEncoding
import utils.UrlParams
import melneno.RestWebAppType

class CustomerEffortScoreWebApp(key: SubscriptionKey, val cesTrigger: String) : RestWebAppSubscription(key, null) {

    override fun createUrlLogic(): RestWebAppUrlLogic {
        return CesUrlLogic(this, cesTrigger)
    }

    fun dismissFragment(shouldRemoveConfigAfterDismiss: Boolean) {
        (getFragment() as CustomerEffortScoreWebAppFragment?)?.let {
            // The refresh runs only while the fragment still has a context; the fragment is
            // dismissed either way.
            it.context?.let { context -> CustomerEffortScoreManager.refreshConfigs(context) }
            it.dismiss(shouldRemoveConfigAfterDismiss)
        }
    }

    override fun onCloseRequest(activity: BaseActivity<*>) {
        // A plain close passes false; only the "refetchConfig" action passes true.
        dismissFragment(false)
    }

    override fun handleAction(rawMessage: JSONObject, str: String?): String? {
        return if ("refetchConfig" == str) {
            // When no activity is attached nothing is dismissed, but the action is still consumed
            // and not passed to the superclass.
            activity()?.let { dismissFragment(true) }
            null
        } else {
            super.handleAction(rawMessage, str)
        }
    }

    class CesUrlLogic(webAppProvider: RestWebAppUrlLogic.UrlLogicCallback, val cesConfigurationId: String) :
        RestWebAppInitLogic(webAppProvider, RestWebAppType.CES_and_RATING2, null) {

        override fun showsInDialog(): Boolean {
            return true
        }

        override fun composeURL(holder: RestWebAppSsoParamsMgr.SsoParams): StringBuilder {
            return super.composeURL(holder).apply {
                UrlParams.addParam(this, "type", "effort")
                UrlParams.addParam(this, "cesProvision", getEncodedConfig())
            }
        }

        fun getEncodedConfig(): String {
            // The config id travels as "cesConfig" inside the JSON, and the whole string is
            // encoded so it fits in one URL parameter.
            return StringEncoding.encode(CustomerEffortScoreManager.buildRequestParams(cesConfigurationId).toString())
        }
    }
}
