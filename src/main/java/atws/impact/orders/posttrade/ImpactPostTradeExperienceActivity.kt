/*
 * Hosts the post-trade fragment: the fragment gets the intent extras as arguments, supplies the
 * subscription and gets this activity as its provider; dismissing goes back, and finishing counts
 * an order submission.
 */
package atws.impact.orders.posttrade

import androidx.fragment.app.Fragment

import atws.activity.base.BaseActivity
import atws.activity.orders.BasePostTradeExperienceActivity
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.CounterMgr

class ImpactPostTradeExperienceActivity : BasePostTradeExperienceActivity<ImpactPostTradeExperienceFragment>(), ImpactPostTradeProvider {

    override fun activity(): BaseActivity<*> = this

    override fun createFragment() =
        (ImpactPostTradeExperienceFragment.newInstance()).also { it.arguments = intent.extras }

    override fun allowShowNavMenu() = false

    override fun supportsWideScreen() = true

    override fun getSubscription(): BaseSubscription {
         // Throws if no fragment exists yet.
         return fragment()!!.getOrCreateSubscription()
    }

    override fun onDismiss() {
        onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // Counted only when the activity is closing, not on every pause.
        if (isFinishing) {
            CounterMgr.increment(CounterMgr.CounterType.ORDER_SUBMIT)
        }
    }

    override fun registerFragment(childFragment: Fragment) {
        // The cast throws if the hosted fragment is another type.
        super.registerFragment(childFragment)
        (fragment() as ImpactPostTradeExperienceFragment).m_provider = this
    }
}
