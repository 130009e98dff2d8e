package atws.impact.orders.posttrade

import android.content.Context
import android.view.View
import atws.activity.base.BaseActivity
import atws.shared.activity.base.BaseSubscription

/**
 * What hosts the post-trade screen (a bottom sheet or an activity): it owns the screen's subscription, gives its
 * activity and views, and closes the screen.
 */
interface ImpactPostTradeProvider {
    fun onDismiss()

    fun activity(): BaseActivity<*>

    /** Makes the screen's subscription a child of the parent (or takes over the one it has). */
    fun attachAsDelegateToParent(parentSubscription: BaseSubscription)

    fun context(): Context

    fun findViewById(id: Int): View?

    fun getSubscription(): BaseSubscription

    /** The screen's subscription when it exists already (null before it is made). */
    fun locateSubscription(): BaseSubscription?

    object Helper {
        /** The context of a provider: its activity. */
        @JvmStatic
        fun contextOf(provider: ImpactPostTradeProvider): Context = provider.activity()
    }
}
