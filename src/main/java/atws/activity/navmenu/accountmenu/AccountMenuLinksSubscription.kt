package atws.activity.navmenu.accountmenu

import android.app.Activity
import androidx.core.os.bundleOf
import atws.activity.base.ActivityHost
import atws.activity.navmenu.NavMenuLinksLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.links.PageConfigListener

/**
 * Subscription for the menu links: hands its host to [NavMenuLinksLogic] and initialises
 * the links once per activation.
 */

class AccountMenuLinksSubscription(key: BaseSubscription.SubscriptionKey, private val helper: NavMenuLinksLogic, private val linksType: String) : BaseSubscription(key, true) {

    /**
     * Stops the links being initialised twice; onUnsubscribe clears it so the next activation initialises
     * them again.
     */
    private var linked = false

    override fun onUnbindActivity(activity: Activity?) {
        // Not required
    }

    override fun unbindFragment(fragment: ActivityHost) {
        // Detaches the host from the helper before the superclass handles it.
        helper.detachHost()
        super.unbindFragment(fragment)
    }

    fun getHelper(): NavMenuLinksLogic = helper

    fun attachLinksFragment() {
        if (linked) {
            return
        }
        val host = fragment()
        // Only a PageConfigListener host is initialised; otherwise linked stays false and a later
        // call tries again.
        if (host is PageConfigListener) {
            helper.init(host, bundleOf("atws.activity.links.linksType" to linksType))
            linked = true
        }
    }

    override fun onBindActivity(activity: Activity?) {
        // Not required
    }

    override fun bindFragment(fragment: ActivityHost) {
        super.bindFragment(fragment)
        if (fragment is PageConfigListener) {
            helper.setHost(fragment)
            // setHost runs on every bindFragment call, but init runs at most once until onUnsubscribe resets linked.
            if (isActive() && !linked) {
                helper.init(fragment, bundleOf("atws.activity.links.linksType" to linksType))
                linked = true
            }
        }
    }

    override fun onSubscribe() {
        attachLinksFragment()
    }

    override fun onUnsubscribe() {
        linked = false
    }
}
