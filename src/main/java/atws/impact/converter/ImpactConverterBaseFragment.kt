package atws.impact.converter

import android.os.Bundle
import atws.activity.base.BaseFragment
import atws.activity.base.BaseFragmentActivity
import atws.shared.activity.base.BaseSubscription

/**
 * A step of the impact converter flow, hosted by ImpactCurrencyConverterActivity. The steps keep no
 * subscription of their own: they read and set the activity's ImpactConverterSubscription, and
 * refreshData() shows its current data.
 */
abstract class ImpactConverterBaseFragment : BaseFragment<BaseSubscription>() {

    /** The steps of the flow, in their order. */
    enum class Type { TO, FROM, CONVERT, POST }

    abstract fun type(): Type

    abstract fun title(): String

    /** Shows the subscription's current data. */
    abstract fun refreshData()

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any): BaseSubscription =
        BaseSubscription.NULL_SUBSCRIPTION

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    open fun toolbarBehavior(): BaseFragmentActivity.ToolbarBehavior = BaseFragmentActivity.ToolbarBehavior.NONE

    open fun toolbarExpanded(): Boolean? = null

    fun converterActivity(): ImpactCurrencyConverterActivity? = activity as? ImpactCurrencyConverterActivity

    /** The flow's subscription; null while the step has no converter activity. */
    fun converterSubscription(): ImpactConverterSubscription? = converterActivity()?.getSubscription()
}
