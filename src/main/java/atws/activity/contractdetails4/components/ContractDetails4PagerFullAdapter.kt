package atws.activity.contractdetails4.components

import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * Pages of whole screens (fragments) that ContractDetailsActivity4's pager shows across its full
 * width; subclasses give the count and the page fragments.
 */
abstract class ContractDetails4PagerFullAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity)
