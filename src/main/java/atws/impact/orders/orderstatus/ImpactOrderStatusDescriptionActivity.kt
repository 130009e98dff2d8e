package atws.impact.orders.orderstatus

import atws.activity.base.BaseSingleFragmentActivity

/**
 * The impact order entry's order status explanations (opened from the order status info icon): hosts
 * ImpactOrderStatusDescriptionFragment.
 */
class ImpactOrderStatusDescriptionActivity : BaseSingleFragmentActivity<ImpactOrderStatusDescriptionFragment>() {

    override fun createFragment(): ImpactOrderStatusDescriptionFragment = ImpactOrderStatusDescriptionFragment()
}
