package contactus

import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.web.WebAppParams

/**
 * The contact-us web app (ContactUsFragment): it loads the page that its params give.
 */
class ContactUsSubscription(key: SubscriptionKey, params: WebAppParams?) : RestWebAppSubscription(key, params) {

    override fun createUrlLogic(): RestWebAppUrlLogic = RestWebAppUrlLogic(rawInitData, this)
}
