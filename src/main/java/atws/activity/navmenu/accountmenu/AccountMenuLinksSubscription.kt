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

internal class AccountMenuLinksSubscription(key: BaseSubscription.SubscriptionKey, private val helper: NavMenuLinksLogic, private val linksType: String) : BaseSubscription(key, true) {

    /**
     * Stops the links being initialised twice; x3 clears it so the next activation initialises
     * them again.
     */
    private var linked = false

    override fun K3(activity: Activity?) {
        // Not required
    }

    override fun L3(fragment: ActivityHost) {
        // Detaches the host from the helper before the superclass handles it.
        helper.detachHost()
        super.L3(fragment)
    }

    fun getHelper(): NavMenuLinksLogic = helper

    fun attachLinksFragment() {
        if (linked) {
            return
        }
        val host = p3()
        // Only a PageConfigListener host is initialised; otherwise linked stays false and a later
        // call tries again.
        if (host is PageConfigListener) {
            helper.init(host, bundleOf("atws.activity.links.linksType" to linksType))
            linked = true
        }
    }

    override fun V2(activity: Activity?) {
        // Not required
    }

    override fun W2(fragment: ActivityHost) {
        super.W2(fragment)
        if (fragment is PageConfigListener) {
            helper.setHost(fragment)
            // setHost runs on every W2 call, but init runs at most once until x3 resets linked.
            if (l1() && !linked) {
                helper.init(fragment, bundleOf("atws.activity.links.linksType" to linksType))
                linked = true
            }
        }
    }

    override fun w3() {
        attachLinksFragment()
    }

    override fun x3() {
        linked = false
    }
}
