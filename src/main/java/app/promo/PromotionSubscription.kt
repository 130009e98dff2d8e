package app.promo

import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.web.WebAppParams

/**
 * The promotion web app shown by PromotionWebAppFragment; its page and messages use the base
 * rest web app handling.
 */
class PromotionSubscription(key: SubscriptionKey, params: WebAppParams?) : RestWebAppSubscription(key, params) {

    override fun createUrlLogic(): RestWebAppUrlLogic = RestWebAppUrlLogic(rawInitData, this)
}
