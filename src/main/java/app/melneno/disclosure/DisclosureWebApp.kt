package app.melneno.disclosure

import app.impact4.ImpactLensUrlLogic
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.web.WebAppParams

/**
 * Only the "disclosure" sub-params reach the base class, and the URL logic reads them back through
 * getInitData().
 */
class DisclosureWebApp(key: SubscriptionKey, initData: WebAppParams) : RestWebAppSubscription(key, initData.getSubParams("disclosure")) {

	companion object {}

	override fun createUrlLogic(): RestWebAppUrlLogic = ImpactLensUrlLogic(this, getInitData())
}
