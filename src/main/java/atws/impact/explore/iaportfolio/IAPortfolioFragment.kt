/*
 * Hosts the model invest web app as a RestApi_JSI web app fragment. Back press in a loaded app is
 * routed to the web history, and the nav menu button is also treated as a back press.
 */
package atws.impact.explore.iaportfolio

import android.view.View
import atws.activity.base.BackPressAction
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import app.impact.invest.ModelInvestWebApp
import melneno.WebAppType

class IAPortfolioFragment : RestWebAppFragment<ModelInvestWebApp>() {
    override fun loggerName() = "IAPortfolioFragment"

    override fun webappType() = WebAppType.RestApi_JSI

    override fun newSubscriptionInstance(subscriptionKey: BaseSubscription.SubscriptionKey, webAppParams: WebAppParams?) =
        ModelInvestWebApp(subscriptionKey, webAppParams)

    override fun backPressActionForLoadedWebApp(): BackPressAction = BackPressAction.HISTORY_BACK

    // Lets the web app handle the back navigation first; null means it was consumed there.
    override fun onNavMenuClick(view: View?): Boolean? {
        // For example, when onBackPressed returns false this returns true, and when it returns
        // true this returns null.
        return if (onBackPressed()) null else true
    }
}
