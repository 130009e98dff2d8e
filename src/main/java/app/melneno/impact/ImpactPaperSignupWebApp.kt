/*
 * Sign-up-only REST web app subscription. Every action message goes to SignupLogic.handleOpenLogin
 * with the current activity and is answered with null, and URLs come from SsoSkipUrlLogic. signUp
 * only delegates to openSignUpWebApp, which shows an alert built from an interrupt telemetry
 * payload.
 */
package app.melneno.impact

import app.signup.SignupLogic
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.activity.melneno.restapiwebapp.SsoSkipUrlLogic
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.web.WebAppParams
import control.TelemetryHelper
import org.json.JSONObject
import utils.AlertManager

class ImpactPaperSignupWebApp(key: SubscriptionKey, webAppParams: WebAppParams?) : RestWebAppSubscription(key, webAppParams) {

    override fun handleAction(rawMessage: JSONObject, type: String?): String? {
        SignupLogic.handleOpenLogin(rawMessage, type, activity())
        return null
    }

    override fun isSignUpOnly() = true

    override fun createUrlLogic(): RestWebAppUrlLogic = SsoSkipUrlLogic(initData, this)

    fun signUp() {
        openSignUpWebApp()
    }

    fun openSignUpWebApp() {
        AlertManager.getInstance().showAlert(TelemetryHelper.interruptPayload("ImpactPaperSignup"), "Sign up WebApp")
    }
}
