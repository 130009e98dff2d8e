package atws.impact.orders.posttrade

import android.content.Context
import atws.activity.base.BaseActivity
import atws.shared.activity.base.BaseSubscription

/**
 * What hosts the post-trade screen (a bottom sheet or an activity): it owns the screen's subscription, gives its
 * activity, and closes the screen.
 */
interface ImpactPostTradeProvider {
    fun onDismiss()

    fun activity(): BaseActivity<*>

    fun context(): Context = Helper.contextOf(this)

    fun getSubscription(): BaseSubscription

    /** The screen's subscription when it exists already (null before it is made). */
    fun locateSubscription(): BaseSubscription?

    object Helper {
        /** The context of a provider: its activity. */
        @JvmStatic
        fun contextOf(provider: ImpactPostTradeProvider): Context = provider.activity()
    }
}
