/*
 * Runs the overnight trading web page as a REST web app subscription whose URL logic shows the app
 * bar without menu buttons and reinitializes the header context; any action from the page hides
 * the ad on an order edit screen and then reloads.
 */
package atws.activity.orders

import atws.activity.base.BaseActivity
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams

class OvernightTradingWebPage(
    key: BaseSubscription.SubscriptionKey,
    initData: WebAppParams?
) : RestWebAppSubscription(key, initData) {

    override fun onWebAppAction(path: String?) {
        // The path is ignored and the work runs on the UI thread; reload happens for any attached
        // BaseActivity, not only order edit screens, and nothing runs when no activity is
        // attached.
        runOnUiThread {
            (activity() as BaseActivity<*>?)?.let { activity ->
                if (activity is BaseOrderEditActivity<*, *>) {
                    activity.hideAndSuppressOvernightTradingAd()
                }
                reload()
            }
        }
    }

    override fun createUrlLogic(): RestWebAppUrlLogic {
        return OvernightAdUrlLogic()
    }

    inner class OvernightAdUrlLogic :
        RestWebAppUrlLogic(this@OvernightTradingWebPage.initData, this@OvernightTradingWebPage) {
        override fun showAppBar(): Boolean {
            return true
        }

        override fun hideAppBarMenuButtons(): Boolean {
            return true
        }

        override fun reinitializeHeaderContext(): Boolean {
            return true
        }

    }
}
