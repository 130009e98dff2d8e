package iainvestapp

import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.web.WebAppParams

/**
 * The invest web app of a model portfolio (IAInvestFragment): it loads the page that the launching
 * params give, with the model among their parameters.
 */
class IAInvestSubscription(key: SubscriptionKey, params: WebAppParams?) : RestWebAppSubscription(key, params) {

    override fun createUrlLogic(): RestWebAppUrlLogic = RestWebAppUrlLogic(initData, this)
}
