/*
 * Publishes portfolio totals for the account metrics screen as a StateFlow of view state. While
 * the subscription is registered, it listens to the totals manager for the flags in FLAGS. Each
 * partition update runs on the UI thread and copies the current state with the net liquidation,
 * daily P&L and unrealized P&L values and their percentages. Any missing value becomes an empty
 * string. The flow starts with every string empty and no account.
 */
package app.impact2

import account.Account2
import atws.activity.portfolio.PortfolioTotalsManager
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.activity.base.ListenerSubscription
import atws.shared.app.BaseTwsPlatform
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import portfolio.Partition
import portfolio.PartitionAllocationDataAdapter

class ImpactAccountMetricsSubscription(key: SubscriptionKey) :
    ListenerSubscription(key), PortfolioTotalsManager.PortfolioTotalsListener {
    private val valueFlow = MutableStateFlow(ImpactAccountMetricsViewState("", null, "", "", "", ""))

    fun getValueFlow(): StateFlow<ImpactAccountMetricsViewState> = valueFlow

    override fun registerListener() {
        PortfolioTotalsManager.addListener(this, FLAGS)
    }

    override fun unregisterListener() {
        PortfolioTotalsManager.removeListener(this)
    }

    override fun onPortfolioTotals(partition: Partition) {
        BaseTwsPlatform.runOnUiThread {
            // A partition with no data leaves the previous state unchanged instead of clearing it.
            partition.data?.let {
                valueFlow.value = valueFlow.value.copy(
                    netLiqValue = PartitionAllocationDataAdapter.NET_LIQUIDATION.data(it) ?: "",
                    netLiqAnnotateData = it.getAccounts()?.get(PartitionAllocationDataAdapter.NET_LIQUIDATION.flag()) as Account2?,
                    dailyPnlValue = PartitionAllocationDataAdapter.DAILY_PNL.data(it) ?: "",
                    dailyPnlPercentValue = PartitionAllocationDataAdapter.DAILY_PNL_PCT.data(it) ?: "",
                    unrealizedPnlValue = PartitionAllocationDataAdapter.UNREALIZED_PNL.data(it) ?: "",
                    unrealizedPnlPercent = PartitionAllocationDataAdapter.UNREALIZED_PNL_PCT.data(it) ?: ""
                )
            }
        }
    }

    companion object {
        private val FLAGS = listOf(
            PartitionAllocationDataAdapter.NET_LIQUIDATION.flag(),
            PartitionAllocationDataAdapter.DAILY_PNL.flag(),
            PartitionAllocationDataAdapter.DAILY_PNL_PCT.flag(),
            PartitionAllocationDataAdapter.UNREALIZED_PNL.flag(),
            PartitionAllocationDataAdapter.UNREALIZED_PNL_PCT.flag(),
            "af",
        )
    }
}
