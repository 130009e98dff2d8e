/*
 * A sign-up web view fragment that uses an OpenLoginSubscription, built from the subscription key
 * and the WebAppParams, as its Gen2WebViewSubscription.
 */
package atws.activity.signup

import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragment
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewSubscription
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import app.signup.OpenLoginSubscription

class TwsSignUpFragment : Gen2WebViewFragment() {
    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, requiredData: WebAppParams?): Gen2WebViewSubscription =
        OpenLoginSubscription(key, requiredData)
}
