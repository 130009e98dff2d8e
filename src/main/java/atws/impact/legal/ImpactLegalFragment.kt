/*
 * Runs the legal disclosures as a REST-API web app: the subscription it creates is a
 * DisclosureWebApp keyed by the fragment's subscription key.
 */
package atws.impact.legal

import app.melneno.disclosure.DisclosureWebApp
import atws.activity.base.BackPressAction
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import melneno.WebAppType

/**
 * The disclosures web app (DisclosureWebApp) of ImpactLegalActivity.
 */
class ImpactLegalFragment : RestWebAppFragment<DisclosureWebApp>() {
    override fun loggerName() = "ImpactLegalFragment"

    override fun webappType() = WebAppType.RestApi

    override fun closeOnNavMenuClick() = true

    /**
     * Once the web app has loaded, back uses the native back handling rather than going back
     * inside the page.
     */
    override fun backPressActionForLoadedWebApp(): BackPressAction = BackPressAction.NATIVE_BACK

    /**
     * Null params fall back to a fresh WebAppParams, so the web app is never built without a
     * parameter object.
     */
    override fun newSubscriptionInstance(subscriptionKey: BaseSubscription.SubscriptionKey, webAppParams: WebAppParams?) =
        DisclosureWebApp(subscriptionKey, webAppParams ?: WebAppParams())
}
