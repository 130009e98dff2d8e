/*
 * Keeps the portfolio orders screen's view state in a StateFlow on top of a JaltaVioSubscription.
 * UI actions either replace the state with a copy carrying a new event object, which collectors
 * receive, or null an event field in place on the current value. A refresh listener on tableModel,
 * attached in onResume and removed in onPause or unbindHost, recomputes ordersReceived on each
 * model update. Toggling filled or cancelled orders flips the stored preference and reapplies the
 * status filter on the order presenter.
 */
package atws.activity.portfolio

import app.contracts.ConidExchange
import app.counters.JaltaVioSubscription
import app.orders.FilterableModel
import app.orders.FilteredOrderList
import atws.activity.base.ActivityHost
import atws.shared.activity.base.BaseSubscription
import atws.shared.persistent.UserPersistentStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import orders.LiveOrderStatusFilterFlagType

class PortfolioOrdersViewModel(
    conIdExchange: ConidExchange?,
    subscriptionKey: BaseSubscription.SubscriptionKey
) : JaltaVioSubscription(conIdExchange, subscriptionKey) {

    /**
     * Event fields work as one-shot signals: set through copy so the flow emits, and cleared by
     * mutating the current value, which does not emit.
     */
    @JvmField
    var state = MutableStateFlow(
        PortfolioOrdersViewState(
            localSearchMode = false,
            ordersReceived = false,
            localSearchModeSetEvent = null,
            extraListenerEmitEvent = null,
            filterTextChangedEvent = null,
            updateSortEvent = null
        )
    )

    // Recomputes the received flag whenever the orders model reports an update.
    @JvmField
    var refreshTask = Runnable { refreshViewState(this) }

    fun getViewState(): PortfolioOrdersViewState {
        return state.value
    }

    fun getViewStateFlow(): StateFlow<PortfolioOrdersViewState> {
        return state
    }

    fun setLocalSearchMode(enabled: Boolean) {
        state.value = state.value.copy(
            localSearchMode = enabled,
            localSearchModeSetEvent = PortfolioHelper()
        )
    }

    /**
     * Clearing mutates the existing state object, so collectors are not notified; the next copy
     * carries the null forward.
     */
    fun clearLocalSearchModeEvent() {
        state.value.localSearchModeSetEvent = null
    }

    fun emitFilterTextChanged() {
        state.value = state.value.copy(filterTextChangedEvent = PortfolioPlaceholder())
    }

    fun clearFilterTextChanged() {
        state.value.filterTextChangedEvent = null
    }

    fun clearExtraListenerEvent() {
        state.value.extraListenerEmitEvent = null
    }

    override fun isChildOrderAllowed(): Boolean {
        return true
    }

    override fun onResume() {
        super.onResume()
        // The refresh listener is attached only between resume and pause. unbindHost also removes it
        // before calling super.unbindHost.
        tableModel.addRefreshListener(refreshTask)
    }

    override fun onPause() {
        super.onPause()
        tableModel.removeRefreshListener(refreshTask)
    }

    override fun unbindHost(activityHost: ActivityHost) {
        tableModel.removeRefreshListener(refreshTask)
        super.unbindHost(activityHost)
    }

    fun toggleShowCancelled() {
        val userPersistentStorage = UserPersistentStorage.getInstance()
        // With no user storage the preference stays unchanged, but the filter is still reapplied.
        if (userPersistentStorage != null) {
            userPersistentStorage.setShowCancelledOrders(!userPersistentStorage.showCancelledOrders())
        }
        applyOrdersStatusFilter()
    }

    fun toggleShowFilled() {
        val userPersistentStorage = UserPersistentStorage.getInstance()
        if (userPersistentStorage != null) {
            userPersistentStorage.setShowFilledOrders(!userPersistentStorage.showFilledOrders())
        }
        applyOrdersStatusFilter()
    }

    fun emitUpdateSortEvent() {
        state.value = state.value.copy(updateSortEvent = PortfolioConstants())
    }

    fun clearUpdateSortEvent() {
        state.value.updateSortEvent = null
    }

    fun applyOrdersStatusFilter() {
        // Orders are refreshed only when the list's flags differ from the stored filter (bySharedPref), compared by
        // reference.
        if ((getTableModel().getPresenter() as FilterableModel).getFilterFlags() !== LiveOrderStatusFilterFlagType.bySharedPref) {
            val orderList: FilteredOrderList? = getTableModel().getPresenter() as FilterableModel?
            orderList?.setFilterFlags(LiveOrderStatusFilterFlagType.bySharedPref)
            // This refresh runs only after the new flags are set on the list.
            refresh()
        }
    }

    companion object {
        private fun refreshViewState(viewModel: PortfolioOrdersViewModel) {
            // ordersReceived is true only when subscribed and the presenter reports data; for
            // example, subscribed with no data yet gives false. A new ExtraListenerEmitEvent is
            // attached on every refresh.
            viewModel.state.value = viewModel.state.value.copy(
                ordersReceived = viewModel.isSubscribed() &&
                    (viewModel.tableModel.getPresenter() as FilterableModel).isDataReceived(),
                extraListenerEmitEvent = ExtraListenerEmitEvent()
            )
        }
    }
}
