/*
 * Hosts the IA invest web app as a RestApi web app fragment, backed by an IAInvestSubscription
 * built from the subscription key and the optional web app params. Back press in a loaded app is
 * handled natively, and nav menu clicks close the screen.
 */
package atws.impact.explore.iainvest

import atws.activity.base.BackPressAction
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import iainvestapp.IAInvestSubscription
import melneno.WebAppType

class IAInvestFragment : RestWebAppFragment<IAInvestSubscription>() {
    override fun loggerName() = "IAInvestFragment"

    override fun webappType() = WebAppType.RestApi

    override fun closeOnNavMenuClick() = true

    override fun backPressActionForLoadedWebApp(): BackPressAction = BackPressAction.NATIVE_BACK

    override fun newSubscriptionInstance(subscriptionKey: BaseSubscription.SubscriptionKey, webAppParams: WebAppParams?) = IAInvestSubscription(subscriptionKey, webAppParams)
}
