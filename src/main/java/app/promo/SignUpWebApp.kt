/*
 * Runs the sign-up page as a standalone REST web app and opens the native sign-up screen when the
 * page sends "open_signup". Both isStandalone and the anonymous URL logic's isStandaloneUrl return
 * true, and all other messages go to the superclass.
 */
package app.promo

import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.impact.welcome.signup.SignUpActivity
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.web.WebAppParams
import org.json.JSONObject

class SignUpWebApp(key: SubscriptionKey, params: WebAppParams?) : RestWebAppSubscription(key, params) {

    override fun isStandalone(): Boolean {
        return true
    }

    override fun createUrlLogic(): RestWebAppUrlLogic {
        // The URL logic is built from rawInitData, with this subscription as its callback.
        return object : RestWebAppUrlLogic(rawInitData, this@SignUpWebApp) {

            override fun isStandaloneUrl(): Boolean {
                return true
            }
        }
    }

    override fun processMessage(rawMessage: JSONObject, str: String?): String? {
        return if ("open_signup" == str) {
            // The activity starts only if a host exists and getActivityIfSafe returns one; the
            // message counts as handled either way and is not passed on.
            host()?.getActivityIfSafe()?.let { SignUpActivity.startSignUp(it) }
            null
        } else {
            super.processMessage(rawMessage, str)
        }
    }
}
