/*
 * Keeps the set of condition cells that show daily P&L and base-currency values, and fills them
 * from portfolio totals and the currency list. A cell passed to onConditionRemoved gets its values
 * filled in and is stored, and onApply then subscribes to portfolio totals. From then on, each
 * totals or visibility callback rewrites every stored cell on the UI thread and asks the listener
 * to refresh. When onConditionChanged removes the last cell, it calls onReset, which unsubscribes.
 * The registered flag links these steps, and the base currency is requested again for each added
 * cell until one request has completed.
 */
package atws.activity.orders.orderconditions

import atws.activity.portfolio.PortfolioTotalsManager
import atws.shared.app.BaseTwsPlatform
import control.ConnectionController
import currency.AvailableCurrenciesDataManager
import portfolio.AccountPortfolio
import portfolio.Partition
import portfolio.PartitionAllocationDataAdapter
import utils.Logger2

internal class AbstractStorage(
        private val listener: ConditionRefreshListener,
        val selectedAccountOrAllocId: String) : ConditionCallback, PortfolioTotalsManager.PortfolioTotalsListener {

    /**
     * Latest partition data from the totals callback; while it is still null, cells added while
     * registered get null P&L fields.
     */
    var selectedPartition: AccountPortfolio? = null

    /**
     * Set by subscribeTotals even when its account check adds no listener, and cleared only by
     * onReset.
     */
    private var registered = false
    private var baseCurrencyLoaded = false
    /**
     * Cells that the refresh steps rewrite; because this is a set, adding a ref equal to one
     * already held keeps a single entry.
     */
    private val conditionCells = mutableSetOf<ConditionCellRef>()

    private fun subscribeTotals() {
        // Only the account currently selected in the connection gets totals; for any other id, or
        // when there is no current account, no listener is added.
        if (selectedAccountOrAllocId == ConnectionController.getInstance().getCurrentAccount()?.accountOrAllocId()) {
            PortfolioTotalsManager.addListener(this, PartitionAllocationDataAdapter.ORDER_CONDITIONS_DAILY_PNL_CELL_FLAGS)
        }
        registered = true
    }

    private fun refreshPnlCells() {
        // The result is compared with true, so a null result counts as hidden and leaves the cells
        // unchanged.
        if (PortfolioTotalsManager.isVisible() == true) {
            selectedPartition?.let { p ->
                val pnl = PartitionAllocationDataAdapter.UNFORMATTED_DAILY_PNL.data(p) ?: ""
                val pnlPercent = PartitionAllocationDataAdapter.DAILY_PNL_PCT.data(p) ?: ""
                conditionCells.forEach { cell ->
                    (cell.item as ConditionCellItem).apply {
                        // Each cell gets a new copied item rather than an edited one, so anything
                        // holding the old item does not see the new P&L.
                        cell.item = copy(marketDataParam = marketDataParam.copy(dailyPnl = pnl, dailyPnlPercent = pnlPercent))
                    }
                }
                listener.refresh()
            }
        }
    }

    override fun onPortfolioTotals(partition: Partition) {
        // Storing the partition and rewriting the cells run together on the UI thread, so
        // refreshPnlCells reads the partition that this callback set.
        BaseTwsPlatform.runOnUiThread {
            selectedPartition = partition.getData()
            refreshPnlCells()
        }
    }

    override fun onConditionChanged(item: ConditionCellItem) {
        // Matching is by item id, so every stored cell with that id is dropped.
        conditionCells.removeIf { it.item.id == item.id }
        // Unsubscribes only when the set has become empty while subscribed; a storage already
        // reset is left alone.
        if (conditionCells.isEmpty() && registered) {
            onReset()
        }
    }

    override fun onReset() {
        PortfolioTotalsManager.removeListener(this)
        registered = false
    }

    /**
     * Stores the given cell: P&L is filled only while subscribed, base currency always, and then
     * the subscription is checked.
     */
    override fun onConditionRemoved(conditionCellRef: ConditionCellRef) {
        if (registered) {
            conditionCellRef.run {
                (item as ConditionCellItem).apply {
                    marketDataParam.apply {
                        // With no partition yet, let yields null, so the field becomes null rather
                        // than an empty string.
                        dailyPnl = selectedPartition?.let { p ->
                            PartitionAllocationDataAdapter.UNFORMATTED_DAILY_PNL.data(p) ?: ""
                        }
                        dailyPnlPercent = selectedPartition?.let { p ->
                            PartitionAllocationDataAdapter.DAILY_PNL_PCT.data(p) ?: ""
                        }
                    }
                }
            }
        }

        // A base currency that is not yet known is written as an empty string and filled in later
        // by onSuccess.
        conditionCellRef.run {
            (item as ConditionCellItem).apply {
                marketDataParam.apply {
                    marketDataUnitString = AvailableCurrenciesDataManager.instance.baseCurrency() ?: ""
                }
            }
        }
        conditionCells.add(conditionCellRef)
        // Subscribes to totals if this is the first cell since construction or since the last
        // reset.
        onApply()


        // On failure the flag is set as well, so no later cell retries the request.
        if (!baseCurrencyLoaded) {
            AvailableCurrenciesDataManager.instance.requestCurrencies(object : AvailableCurrenciesDataManager.AvailableCurrencyCallback() {
                override fun onFailure(errorMessage: String) {
                    baseCurrencyLoaded = true
                    Logger2.error("Failed to get base currency.")
                }

                override fun onSuccess(o: Any?) {
                    // Rewrites every stored cell, including those added before this request, with
                    // the base currency now known.
                    conditionCells.forEach { cell ->
                        (cell.item as ConditionCellItem).apply {
                            cell.item = copy(marketDataParam = marketDataParam.copy(
                                    marketDataUnitString = AvailableCurrenciesDataManager.instance.baseCurrency() ?: ""))
                        }
                    }
                    listener.refresh()
                    baseCurrencyLoaded = true
                }
            })
        }
    }

    override fun onVisibilityChanged(visible: Boolean) {
        // When totals are visible, the cells are rewritten from the last stored partition; when
        // they are hidden, the cells stay as they are.
        BaseTwsPlatform.runOnUiThread { refreshPnlCells() }
    }

    override fun onApply() {
        // The registered check keeps a second listener from being added while a subscription is
        // active.
        if (conditionCells.isNotEmpty() && !registered) {
            subscribeTotals()
        }
    }
}
