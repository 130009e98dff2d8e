/*
 * Supplies the promotion variant of the REST web app fragment. It builds a PromotionSubscription
 * from the key and web app params that the base class passes in, and reports the READYMSG web app
 * type and its logger name.
 */
package atws.activity.promotion

import app.promo.PromotionSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import melneno.WebAppType

class PromotionWebAppFragment : RestWebAppFragment<PromotionSubscription>() {

    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, params: WebAppParams?): PromotionSubscription {
        return PromotionSubscription(key, params)
    }

    override fun loggerName(): String {
        return "PromotionWebAppFragment"
    }

    override fun webappType(): WebAppType? {
        return WebAppType.RestApi_READYMSG
    }
}
