/*
 * A web view subscription for login that reports live trading as available, builds its URLs with
 * SsoSkipUrlLogic and hands every action message to SignupLogic.handleOpenLogin.
 */
package app.signup

import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.activity.melneno.restapiwebapp.SsoSkipUrlLogic
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewSubscription
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import org.json.JSONObject

class OpenLoginSubscription(key: BaseSubscription.SubscriptionKey, webAppParams: WebAppParams?): Gen2WebViewSubscription(key, webAppParams) {
    override fun isLiveTradingAvailable(): Boolean = true

    override fun createUrlLogic(): RestWebAppUrlLogic {
        return SsoSkipUrlLogic(initData, this)
    }

    /**
     * Returns null whatever the key, since SignupLogic acts only on open_login and ignores other
     * keys.
     */
    override fun handleAction(rawMessage: JSONObject, key: String?): String? {
        SignupLogic.handleOpenLogin(rawMessage, key, activity())
        return null
    }
}
