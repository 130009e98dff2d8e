package feedback

import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.web.WebAppParams

/**
 * The feedback web app (FeedbackWebAppFragment): it loads the page that its params give.
 */
class FeedbackSubscription(key: SubscriptionKey, params: WebAppParams) : RestWebAppSubscription(key, params) {

    override fun createUrlLogic(): RestWebAppUrlLogic = RestWebAppUrlLogic(initData, this)
}
