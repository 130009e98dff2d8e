/*
 * Hosts the sign-up web app in an activity. The companion builds an intent whose WebAppParams
 * point at the global-trader or impact base URL with the sign-up query argument appended.
 * createFragment forwards those extras to SignUpFragment. The toolbar done button asks the
 * fragment's subscription to sign up and then closes the web app. Any non-null startup mode
 * collapses the stack back to the first launch intent.
 */
package atws.impact.welcome.signup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.navigation.NavigationHub
import atws.activity.base.ActivityCollapser
import atws.activity.melneno.restapiwebapp.RestWebAppActivity
import atws.app.R
import atws.shared.app.AppStartupParamsMgr
import atws.shared.util.LinksUtils
import atws.shared.web.WebAppParams
import control.AllowedFeatures
import utils.UrlParams

class SignUpActivity : RestWebAppActivity<SignUpFragment>() {

    /**
     * All intent extras, including the WebAppParams stored by createIntent, become the fragment's
     * arguments, so the fragment sees the URL built below.
     */
    override fun createFragment(): SignUpFragment = SignUpFragment().also { it.arguments = intent.extras }

    override fun customTitleLayoutId() = R.layout.window_title_impact_signup

    override fun enableImpactTradeLaunchpad() = false

    override fun handleStartupMode(startupMode: AppStartupParamsMgr.StartupMode?) {
        super.handleStartupMode(startupMode)
        if (startupMode == null) return

        // A startup mode means the app is being launched for another purpose, so the activity
        // stack collapses to the first navigation launch intent instead of staying on sign-up.
        ActivityCollapser.getInstance().collapseTo(this, NavigationHub.getLaunchIntents().first())
    }

    override fun setupTitle() {
        // No common title setup
    }

    override fun isNavigationRoot() = false

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // If there is no fragment or no subscription, signUp is skipped, but the activity still
        // finishes.
        twsToolbar?.findViewById<View>(R.id.done)?.setOnClickListener {
            fragment()?.let {
                val signUpSubscription = it.subscription()
                signUpSubscription?.signUp()
            }
            finishWebAppActivity()
        }
    }
    
    companion object {
        @JvmStatic
        fun createIntent(activity: Context) : Intent {
            val webAppParams = WebAppParams().also {
                // The global-trader flag picks the base URL, and the !! throws if the chosen link
                // is null.
                val impactBaseUrl = if (AllowedFeatures.isGlobalTrader()) LinksUtils.getGlobalTraderUrl()!! else LinksUtils.getImpactUrl()!!
                // UrlParams wraps SignUpUrlArg as a query appended directly after the base URL.
                val impactUrl = StringBuilder(impactBaseUrl).apply {
                    UrlParams.startQuery(this)
                    UrlParams.appendParam(this, SignUpUrlArg.toString())
                    UrlParams.endQuery(this)
                }
                it.url = impactUrl.toString()
                it.backEnabled = true
            }
            return Intent(activity, SignUpActivity::class.java).also {
                it.putExtra("atws.activity.webapp.url.data", webAppParams)
            }
        }

        @JvmStatic
        fun startSignUp(activity: Activity) = activity.startActivity(createIntent(activity))

        @JvmStatic
        fun startSignUp(fragment: Fragment) = (fragment.requireContext()).let { fragment.startActivity(createIntent(it)) }
    }
}
