/*
 * Shows the options combo web app as one contract-details section, with a section logic object
 * supplying the contract, the subscription manager and the refresh receiver. onAttach creates that
 * logic before anything else, because fragmentLogic() throws until it exists and onDestroy clears
 * it again. The subscription registers itself with the activity's subscription manager under the
 * carousel index. Its spaceMaximized flag lets maximizeAndBack turn one back press into a plain
 * flag reset. Data is refreshed on a fresh creation and whenever a tab-refresh broadcast reaches
 * onTabRefresh through the logic.
 */
package atws.activity.contractdetails4.section

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import atws.activity.base.BaseActivity
import atws.activity.combo.webapp.WebAppComboFragment
import atws.activity.contractdetails4.ContractDetails4Fragment
import atws.app.R
import atws.app.TwsApp
import atws.shared.activity.base.BaseSubscription
import atws.shared.options.OptionsUtils
import atws.shared.persistent.AppConfig
import combo.webapp.ComboSubscription

class ContractDetails4OptionsSectionFragment : WebAppComboFragment<ContractDetails4OptionsSectionFragment.OptionsSectionSubscription>(), ContractDetails4Fragment {
    /**
     * Non-null only between onAttach and onDestroy; fragmentLogic() is the checked accessor.
     */
    var fragLogic: ContractDetails4SectionFragLogic? = null

    override fun createSubscriptionInstance(key: BaseSubscription.SubscriptionKey, args: Bundle): OptionsSectionSubscription =
            OptionsSectionSubscription(key, fragmentLogic(), webappStartParams(args))

    /**
     * Appends the conid-exchange so each contract gets its own subscription key. With no
     * conid-exchange argument, Kotlin string concatenation produces a key ending in "_null".
     */
    override fun createSubscriptionKeyImpl(className: String, subscriptionKey: BaseSubscription.SubscriptionKey, i: Int): BaseSubscription.SubscriptionKey =
            super.createSubscriptionKeyImpl(className + "_" + fragmentLogic().getConidExchange(), subscriptionKey, i)

    fun fragmentLogic(): ContractDetails4SectionFragLogic = fragLogic ?: throw IllegalStateException("Fragment logic was not initialized")

    override fun getWebDrivenLayout(): Int {
        return R.layout.web_driven_layout_nestedscroll_webview_notify
    }

    override fun loggerName() = "ContractDetails4OptionsSectionFragment"

    override fun notifyRefresh() = true

    override fun onAttach(context: Context) {
        // Assigned before calling super, so fragmentLogic() does not throw if the base class uses
        // it during attach.
        fragLogic = ContractDetails4SectionFragLogic(getArguments(), this)
        super.onAttach(context)
    }

    override fun onBackPressed(): Boolean {
        val subscription = getSubscription()
        // When the flag is set, this back press only clears it and returns false. The next press
        // goes to the base handler.
        return if (subscription != null && subscription.spaceMaximized) {
            getSubscription()?.spaceMaximized = false
            false
        } else {
            super<WebAppComboFragment>.onBackPressed()
        }
    }

    override fun onCreateGuarded(bundle: Bundle?) {
        super.onCreateGuarded(bundle)
        val subscription = getOrCreateSubscription() as OptionsSectionSubscription
        // Refreshes only on a fresh creation. A fragment restored from saved state skips the
        // initial refresh.
        if (bundle == null && subscription.isRefreshAllowed()) {
            subscription.refreshData(false)
        }
    }

    override fun onDestroy() {
        // Drops the logic's reference to this fragment, so a late refresh broadcast finds no host
        // and does nothing.
        fragLogic?.releaseHost()
        fragLogic = null
        super.onDestroy()
    }

    override fun onDestroyViewGuarded() {
        // Pairs with the receiver registration done by setupView in onViewCreatedGuarded.
        fragLogic?.unregisterRefreshReceiver()
        super.onDestroyViewGuarded()
    }

    override fun onTabRefresh() {
        getSubscription()?.let {
            if (it.isRefreshAllowed()) {
                it.refreshData(false)
            }
        }
    }

    override fun onViewCreatedGuarded(view: View, bundle: Bundle?) {
        super.onViewCreatedGuarded(view, bundle)
        fragLogic?.setupView(view)
    }

    override fun showDisclaimer(): Boolean {
        // The pinned hide-disclaimer setting wins over whatever the base class decides.
        return !AppConfig.PinSettings.hideDisclaimer() && super.showDisclaimer()
    }

    override fun subscriptionManager() = fragmentLogic().getSubscriptionManager()

    class OptionsSectionSubscription(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic,
                                     webappData: OptionsUtils.ComboWebAppStartParams) : ComboSubscription(key, webappData) {

        // Set by maximizeAndBack and cleared by the fragment's onBackPressed.
        var spaceMaximized = false

        init {
            // If the host context is not a SubscriptionHost, no manager is found. An error is
            // logged and the subscription stays unregistered.
            fragLogic.getSubscriptionManager()?.registerSubscription(this, fragLogic.carouselIdx)
                    ?: logger().err(".constructor can't register subscription. CD subscription manager was not found")
        }

        override fun loggerName() = "OptionSectionRestWebappSubscription"

        override fun maximizeSpaceForContent(): String? {
            // Sends a local app-wide broadcast for listeners of this action and gives the web app
            // no reply string.
            Intent("MAXIMIZE_SPACE_FOR_CONTENT").also {
                LocalBroadcastManager.getInstance(TwsApp.i().applicationContext).sendBroadcast(it)
            }
            return null
        }

        override fun maximizeAndBack(activity: BaseActivity<*>) {
            // Set before the activity's back press so that, if the press reaches this fragment's
            // onBackPressed, it is absorbed as a flag reset.
            spaceMaximized = true
            activity.onBackPressed()
        }

        override fun showDisclaimer2(): Boolean {
            return !AppConfig.PinSettings.hideDisclaimer() && super.showDisclaimer2()
        }
    }
}
