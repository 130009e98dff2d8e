/*
 * Runs the paper sign-up web app as a REST JSI web app. Back presses first go through web history,
 * and when the web app does not consume them, sign-up is completed.
 */
package atws.impact.welcome.signup

import android.view.View
import app.melneno.impact.ImpactPaperSignupWebApp
import atws.activity.base.BackPressAction
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import melneno.WebAppType

class SignUpFragment : RestWebAppFragment<ImpactPaperSignupWebApp>() {

    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, params: WebAppParams?) 
            = ImpactPaperSignupWebApp(key, params)

    override fun backPressActionForLoadedWebApp(): BackPressAction = BackPressAction.HISTORY_BACK

    override fun loggerName(): String? = "SignUpFragment"

    override fun onBackPressed(): Boolean {
        val webAppHandledIt = super.onBackPressed()
        // the web app did not consume the back press, so complete the sign-up
        if (!webAppHandledIt) {
            // The result is still returned unchanged, so a false lets the host carry on closing.
            subscription().signUp()
        }
        return webAppHandledIt
    }

    /**
     * A consumed back press yields null; otherwise true is returned.
     */
    override fun onNavMenuClick(v: View?): Boolean? = if (onBackPressed()) null else true

    override fun webappType() = WebAppType.RestApi_JSI
}
