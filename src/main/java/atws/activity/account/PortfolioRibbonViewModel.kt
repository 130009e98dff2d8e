/*
 * Turns portfolio totals into two ribbon layouts and publishes them through one StateFlow of
 * PortfolioRibbonViewState. Subscribing registers with PortfolioTotalsManager. Each Partition it
 * delivers is passed through BaseTwsPlatform.h and stored, then drawn either as the detailed
 * portrait list with a map of static elements or as the summary list, chosen by
 * isPortraitAndNotTablet. The dynamic metrics and their order come from the user's stored
 * configuration, read at construction and again in refresh. One-shot event fields on the state
 * signal toggles, resets and reorders, and the clear methods null them afterwards.
 */
package atws.activity.account

import account.Account2
import atws.activity.portfolio.PortfolioTotalsManager
import atws.activity.portfolio.PortfolioTotalsManager.PortfolioTotalsListener
import atws.shared.activity.base.ActivityHost
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.BaseTwsPlatform
import atws.shared.persistent.UserPersistentStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import portfolio.AccountPortfolio
import portfolio.Partition

/**
 * Listens both to the totals manager and to the adapter's tap callback, so one instance links data
 * updates and user taps.
 */
internal class PortfolioRibbonViewModel(key: BaseSubscription.SubscriptionKey) :
    ActivityHost(key),
    PortfolioTotalsListener,
    RibbonAdapter.RibbonListener {

    /**
     * Static items are drawn only in the detailed layout, keyed by id; this list is filtered once
     * and never changes.
     */
    private val staticItems = PortfolioRibbonData.allItems().filter { it.isStatic }
    /**
     * Visible non-static metrics in their stored order; only refresh replaces it.
     */
    private var ribbonOrder = buildRibbonOrder()
    /**
     * Latest partition data; null until the first update, and while it is null both show methods
     * emit empty lists.
     */
    private var partition: AccountPortfolio? = null
    /**
     * The dropdown open state starts from the stored preference, false when storage is missing.
     * The lists start empty and isPortraitAndNotTablet starts true, so the first update builds the
     * detailed ribbon.
     */
    private val state = MutableStateFlow(
        PortfolioRibbonViewState(
            isDropDownListOpened = UserPersistentStorage.getInstance()?.portfolioRibbonDropdownOpened() ?: false,
            portraitDropDownList = emptyList(),
            staticPortraitElementMap = emptyMap(),
            landScapeTabletList = emptyList(),
            isPortraitAndNotTablet = true,
            toggleDropDownEvent = null,
            ribbonVisibilityChangedEvent = null,
            ribbonElementsReorderedEvent = null,
        )
    )

    /**
     * Requests every non-null flag reported by any ribbon item's adapter, plus "af". The flags
     * come from all items, not just the visible ones.
     */
    override fun onSubscribe() =
        PortfolioTotalsManager.addListener(
            this,
            PortfolioRibbonData.allItems()
                .map { it.partitionAllocationDataAdapter.flag() }
                .filterNotNull() + "af"
        )

    override fun onUnsubscribe() = PortfolioTotalsManager.removeListener(this)

    /**
     * The partition is not handled here but passed in a lambda to BaseTwsPlatform.h, as the reset
     * is in onTotalsReset.
     */
    override fun onPortfolioTotals(partition: Partition) {
        BaseTwsPlatform.h {
            onPartitionChanged(partition)
        }
    }

    /**
     * Only the layout now selected is rebuilt; the other list keeps its old contents until
     * setDetailed switches to it.
     */
    private fun onPartitionChanged(newPartition: Partition) {
        partition = newPartition.data
        if (state.value.isPortraitAndNotTablet) {
            showDetailedRibbon()
        } else {
            showSummaryRibbon()
        }
    }

    override fun onTotalsReset(fromCache: Boolean) {
        BaseTwsPlatform.h {
            resetState()
        }
    }

    /**
     * Emits a new visibility event but leaves the lists and the stored partition as they are.
     */
    private fun resetState() {
        state.value = state.value.copy(
            ribbonVisibilityChangedEvent = RibbonVisibilityChangedEvent()
        )
    }

    /**
     * With no storage or no saved config the order is empty, so neither layout shows dynamic
     * metrics. Items are sorted by their position in visibleItemIds(): for ids [B, A] the index
     * map is B→0, A→1, so B comes first. If an id repeats, toMap keeps its last index.
     */
    private fun buildRibbonOrder() =
        UserPersistentStorage.getInstance()
            ?.manageableItemConfig("PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY")
            ?.run {
                PortfolioRibbonData.allItems().filter { it.isStatic.not() && it.id in visibleItemIds() }
                    .sortedWith(visibleItemIds().mapIndexed { index, value -> value to index }.toMap().let { indexes ->
                        compareBy<PortfolioRibbonData> { indexes[it.id] }
                    })
            } ?: listOf()

    /**
     * Exposed read-only; callers observe it and change it only through the methods here.
     */
    fun getState(): StateFlow<PortfolioRibbonViewState> = state

    /**
     * Called by the adapter on cell taps; taps are ignored unless the detailed layout is active.
     */
    override fun onToggleRequest() {
        if (state.value.isPortraitAndNotTablet) {
            toggleVisibility()
        }
    }

    /**
     * Nulls the reorder event on the current value in place; state.value is not reassigned, so no
     * new value is emitted.
     */
    fun clearTopTotals() {
        state.value.ribbonElementsReorderedEvent = null
    }

    /**
     * Nulls the visibility event in place, with no new emission.
     */
    fun clearBottomTotals() {
        state.value.ribbonVisibilityChangedEvent = null
    }

    /**
     * Persists the new open state before emitting. A fresh ToggleDropDownEvent gives the view a
     * new event object on each toggle.
     */
    fun toggleVisibility() {
        val newState = state.value.isDropDownListOpened.not()
        UserPersistentStorage.getInstance()?.setPortfolioRibbonDropdownOpened(newState)
        state.value = state.value.copy(
            isDropDownListOpened = newState,
            toggleDropDownEvent = ToggleDropDownEvent()
        )
    }

    /**
     * Nulls the toggle event in place, with no new emission.
     */
    fun clearAllTotals() {
        state.value.toggleDropDownEvent = null
    }

    /**
     * The order is reloaded first so that any rebuild after setActive(true) uses it. The reorder
     * event is set in place between the two setActive calls.
     */
    fun refresh() {
        ribbonOrder = buildRibbonOrder()
        setActive(false)
        state.value.ribbonElementsReorderedEvent = RibbonElementsReorderedEvent()
        setActive(true)
    }

    /**
     * A metric is included when its trimmed value is non-blank or its item is visible when empty.
     * Static items go into the map by id; dynamic ones go into the list in ribbonOrder order.
     */
    private fun showDetailedRibbon() {
        val elements: MutableList<IRibbonElement> = mutableListOf()
        val staticElements = mutableMapOf<String, IRibbonElement>()
        partition?.let { partitionData ->
            staticItems.forEach { element ->
                val elementValue =
                    element.partitionAllocationDataAdapter.data(partitionData).orEmpty()
                if (elementValue.trim().isNotEmpty() || element.visibleWhenValueIsEmpty()) {
                    val ribbonElement = IdentifiedRibbonElement(
                        element,
                        elementValue,
                        partitionData.accounts[element.partitionAllocationDataAdapter.flag()],
                        false,
                    )
                    staticElements[element.id] = ribbonElement
                }
            }
            // Tracks the last element added so the placeholder can copy it.
            var lastElement: IdentifiedRibbonElement? = null
            ribbonOrder.forEach { metric ->
                val metricValue =
                    metric.partitionAllocationDataAdapter.data(partitionData).orEmpty()
                if (metricValue.trim().isNotEmpty() || metric.visibleWhenValueIsEmpty()) {
                    val ribbonElement = IdentifiedRibbonElement(
                        element = metric,
                        value = metricValue,
                        account = partitionData.accounts[metric.partitionAllocationDataAdapter.flag()],
                        placeholder = false,
                    )
                    elements.add(ribbonElement)
                    lastElement = ribbonElement
                }
            }
            // with more than 4 metrics and an odd count, an invisible placeholder copy of the
            // last element fills the empty space in the last row of the ribbon
            if (elements.size > 4 && elements.size % 2 == 1) {
                // The check counts shown metrics, not configured ones. For example, 6 configured
                // with one blank gives 5 shown plus a placeholder. Nothing is added when no metric
                // is shown.
                lastElement?.let { elements.add(it.copy(placeholder = true)) }
            }
        }
        state.value = state.value.copy(
            portraitDropDownList = elements,
            staticPortraitElementMap = staticElements,
        )
    }

    /**
     * Returns early when the mode is unchanged. Otherwise the flag is set in place, and the
     * matching show method emits a new state copy that carries it.
     */
    fun setDetailed(useDetailedList: Boolean) {
        if (state.value.isPortraitAndNotTablet == useDetailedList) return
        state.value.isPortraitAndNotTablet = useDetailedList
        if (state.value.isPortraitAndNotTablet) {
            showDetailedRibbon()
        } else {
            showSummaryRibbon()
        }
    }

    /**
     * Builds a fixed order: one combined net liquidation and PnL element, then funds on hold if
     * shown, then the ordered dynamic metrics. No other static items and no placeholder are used
     * here.
     */
    private fun showSummaryRibbon() {
        val elements: MutableList<IRibbonElement> = mutableListOf()
        partition?.let { partitionData ->
            val nlvValue: String =
                PortfolioRibbonData.UNFORMATTED_NET_LIQUIDATION.partitionAllocationDataAdapter.data(
                    partitionData
                ).orEmpty()
            // The value above comes from UNFORMATTED_NET_LIQUIDATION, while the account is looked
            // up with the NET_LIQUIDATION flag.
            val nlvAccount: Account2? =
                partitionData.accounts[PortfolioRibbonData.NET_LIQUIDATION.partitionAllocationDataAdapter.flag()]
            val dailyPnlValue: String =
                PortfolioRibbonData.DAILY_PNL.partitionAllocationDataAdapter.data(partitionData).orEmpty()
            val dailyPnlPercentValue: String =
                PortfolioRibbonData.DAILY_PNL_PCT.partitionAllocationDataAdapter.data(partitionData).orEmpty()
            val realizedValue: String =
                PortfolioRibbonData.REALIZED_PNL.partitionAllocationDataAdapter.data(partitionData).orEmpty()
            val unrealizedValue: String =
                PortfolioRibbonData.UNREALIZED_PNL.partitionAllocationDataAdapter.data(partitionData).orEmpty()
            val nlvAndPnlElement = SimpleRibbonElement(
                netLiquidation = nlvValue,
                account = nlvAccount,
                dailyPnl = dailyPnlValue,
                dailyPnlPercent = dailyPnlPercentValue,
                realizedPnl = realizedValue,
                unrealizedPnl = unrealizedValue,
            )

            // Null when the value is blank and the item is hidden when empty, which leaves it out
            // of the list.
            val fundsOnHoldElement =
                PortfolioRibbonData.FUNDS_ON_HOLD.partitionAllocationDataAdapter.data(partitionData)
                    .orEmpty().takeIf {
                        it.trim().isNotEmpty() || PortfolioRibbonData.FUNDS_ON_HOLD.visibleWhenValueIsEmpty()
                    }?.let {
                        ExpandableRibbonElement(
                            element = PortfolioRibbonData.FUNDS_ON_HOLD,
                            value = it,
                            account = partitionData.accounts[PortfolioRibbonData.FUNDS_ON_HOLD.partitionAllocationDataAdapter.flag()],
                        )
                    }

            val otherElements: MutableList<IRibbonElement> = mutableListOf()
            ribbonOrder.forEach { metric ->
                val metricValue =
                    metric.partitionAllocationDataAdapter.data(partitionData).orEmpty()
                if (metricValue.trim().isNotEmpty() || metric.visibleWhenValueIsEmpty()) {
                    val ribbonElement = IdentifiedRibbonElement(
                        element = metric,
                        value = metricValue,
                        account = partitionData.accounts[metric.partitionAllocationDataAdapter.flag()],
                        placeholder = false,
                    )
                    otherElements.add(ribbonElement)
                }
            }

            elements.add(nlvAndPnlElement)
            fundsOnHoldElement?.let { elements.add(it) }
            elements.addAll(otherElements)
        }

        // Only landScapeTabletList changes; the portrait list and map keep their contents.
        state.value = state.value.copy(landScapeTabletList = elements)
    }

}
