/*
 * Backs the order conditions screen by keeping groups of condition cells, where cells inside a
 * group are joined by 'and' and groups are joined by 'or'. It flattens them into one item list
 * that is published through a StateFlow, and turns them back into an OrderConditionsMessage. The
 * constructor parses the JSON params and starts the time zone watcher. onTimeZoneChanged stores
 * the async params and runs initConditionItems, which maps each condition type to its callbacks,
 * builds the fixed items, restores saved conditions, takes a snapshot for isModified and marks the
 * screen ready. UI callbacks then change the groups and publish a rebuilt list, or set one-shot
 * dialog events that the matching clear methods reset.
 */
package atws.activity.orders.orderconditions

import atws.app.R
import atws.shared.activity.base.ActivitySubscription
import atws.shared.activity.base.BaseSubscription
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import app.resources2.ResourceStrings
import utils.JsonUtils
import utils.Logger
import utils.OrderConditionsInputCell
import utils.OrderConditionsSelector
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.TimeZone
import java.util.UUID

/**
 * Acts as the listener for cell edits, condition refresh and time zone changes. Every edit changes
 * the ConditionGroup lists or the refs in itemsByRefId and then publishes a new state copy that
 * holds a list from buildItemList.
 */
class OrderConditionsSubscription2(
    key: BaseSubscription.SubscriptionKey,
    private val params: OrderConditionsFragmentParams
) :
    ActivitySubscription(key),
    ConditionsCallbacks.OrderConditionsListener,
    ConditionRefreshListener,
    TimeZoneChangeWatcher.TimeZoneListener {
    private val logger: Logger = Logger("OrderConditionsSubscription")
    /**
     * Maps a ref id to its ref, for condition cells and for and/or items (in-group and trailing).
     * Every UI callback that carries a cellRefId or itemRefId finds its target here, so a ref must
     * be added when its item is created and removed when its item is dropped.
     */
    private val itemsByRefId: MutableMap<String, ConditionCellRef> = LinkedHashMap()
    /**
     * Parsed from the params JSON at construction. A null parse result throws a RuntimeException,
     * so the subscription cannot exist without this list.
     */
    private val availableConditionList: AvailableConditionList = JsonUtils.fromJson<AvailableConditionList?>(
        params.availableConditionListJson, AvailableConditionList::class.java
    ) ?: throw RuntimeException("AvailableConditionList must be provided")
    /**
     * Keyed by each available condition's key(). restoreConditions uses it to drop saved
     * conditions of unsupported types, and onAddCondition uses it to look up secTypes for the
     * contract search.
     */
    private val availableConditionsById: MutableMap<String, AvailableCondition> =
        availableConditionList.list().associateBy { it.key() }.toMutableMap()
    private val conditionGroups: MutableList<ConditionGroup> = ArrayList()

    // Placeholders shown instead of condition cells that are not ready to display yet.
    private val pendingItemsByRefId: MutableMap<String, PlaceholderConditionItem> = LinkedHashMap()

    /**
     * Shared by several type entries in the callback map. ConditionGroup.buildItems also asks it
     * for a cell's loading state before showing the cell.
     */
    private val marketDataSubscriber: InitialValueManager = InitialValueManager(this)
    private val marketDataManager: OrderConditionCellManager = OrderConditionCellManager(this)
    private val timeZoneChangeWatcher: TimeZoneChangeWatcher = TimeZoneChangeWatcher(params.contractConidEx, this)
    /**
     * Saved conditions from the params JSON. When the JSON is absent or parses to null, the
     * details of OrderConditionsMessage.empty() are used instead.
     */
    private val defaultConditions: OrderConditionDetails = (params.orderConditionsMessageJson
        ?.let { JsonUtils.fromJson<OrderConditionsMessage?>(it, OrderConditionsMessage::class.java) }
        ?: OrderConditionsMessage.empty()).details
    /**
     * Starts with the screen not ready and no items. initConditionItems fills the list and sets
     * isScreenReadyToDisplay, and startMarketData and stopMarketData check that flag.
     */
    private val state: MutableStateFlow<OrderConditionsViewState> =
        MutableStateFlow(
            OrderConditionsViewState(
                params.contractConidEx,
                false,
                emptyList<Any>(),
                params.useListAnimations,
                params.isModifyMode,
                defaultConditions.conditions.isEmpty(),
                false,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null
            )
        )

    /**
     * Assigned in initConditionItems. startMarketData and stopMarketData only read it once
     * isScreenReadyToDisplay is true, which initConditionItems sets after assigning it.
     */
    private lateinit var orderConditionTypeToMarketDataManagerMap: Map<OrderConditionType, List<ConditionCallback>>
    private lateinit var orderConditionsHeaderItem: OrderConditionsHeaderItem
    private var condCancelNotAllowedBanner: InfoBannerItem? = null
    private lateinit var modificationDisclaimerItem: ModificationDisclaimerItem
    private lateinit var allowExtHoursItem: AllowExtHoursItem
    private var allowExtHoursInfoBanner: InfoBannerItem? = null
    private lateinit var gfisItem: GfisItem
    private var availableConditionItems: List<AvailableConditionItem>? = null
    /**
     * Counted by hand as cells are added in onAddCondition and restoreConditions, and as they are
     * removed in onRemoveConditionCell. The and/or click handlers refuse to add a condition once
     * the count reaches 10.
     */
    private var conditionsCount: Int = 0
    private lateinit var orderConditionsMessageBeforeModification: OrderConditionsMessage
    /**
     * Set by onTimeZoneChanged before initConditionItems runs. It supplies the time zone id used
     * to build cell params, to show the pickers and to check dates for the past.
     */
    private lateinit var asyncInitialParams: AsyncInitialParams
    /**
     * Records the last startMarketData or stopMarketData call, so initConditionItems can start
     * subscriptions that were requested before the screen was ready.
     */
    private var active = false

    init {
        // The watcher calls onTimeZoneChanged, and that call sets asyncInitialParams and builds
        // all condition items.
        this.timeZoneChangeWatcher.startWatching()
    }

    /**
     * Returns final list of items to display.
     */
    private fun buildItemList(): MutableList<Any> {
        val items: MutableList<Any> = ArrayList()

        items.add(orderConditionsHeaderItem)
        if (!state.value.isModifyMode) {
            condCancelNotAllowedBanner?.let { items.add(it) }
        }
        for (group in conditionGroups) {
            items.addAll(group.buildItems())
        }
        availableConditionItems?.let { items.addAll(it) }
        if (conditionsCount > 0) {
            items.add(allowExtHoursItem)
            if (allowExtHoursItem.isChecked) {
                if (allowExtHoursInfoBanner != null) {
                    items.add(allowExtHoursInfoBanner!!)
                }
            }
        }

        if (conditionsCount == 0) {
            items.add(modificationDisclaimerItem)
        }

        if (conditionsCount > 0) {
            items.add(gfisItem)
        }
        return items
    }

    /**
     * Each group list holds pairs of a condition cell followed by its and/or item. The ref of the
     * group's trailing 'or' item is kept separately.
     */
    override fun onRemoveConditionCell(cellRefId: String, conditionCanceled: Boolean) {
        val itemToRemove = itemsByRefId[cellRefId]?.item as? ConditionCellItem
        if (itemToRemove == null) {
            logger.err("Could not find condition cell ref in onRemoveConditionCell.")
            return
        }
        // A canceled removal does not change anything yet. It only raises the confirmation event
        // that holds the item.
        if (conditionCanceled) {
            state.value = state.value.copy(
                showRemoveConditionConfirmationEvent = ConditionItemHolder(itemToRemove)
            )
            return
        }
        // Find group with the item that needs to be removed.
        var groupWithItemToRemove: ConditionGroup? = null
        for (group in conditionGroups) {
            if (group.id == itemToRemove.groupId) {
                groupWithItemToRemove = group
                break
            }
        }
        if (groupWithItemToRemove == null) {
            return
        }
        // Because of the pairs, a size of 2 means the group has only this one condition, so the
        // whole group goes.
        val groupItemsNumber = groupWithItemToRemove.list.size
        var groupWillBeRemoved = false
        // The group has more than one condition: only the item is removed.
        if (groupItemsNumber != 2) {
            var itemIndexToRemove = -1
            for (i in 0..<groupWithItemToRemove.list.size) {
                if (groupWithItemToRemove.list[i].item.id == itemToRemove.id) {
                    itemIndexToRemove = i
                    break
                }
            }
            if (itemIndexToRemove == groupWithItemToRemove.list.size - 2) {
                // Last item in group was removed.
                groupWillBeRemoved = true
            }
            // Remove condition cell.
            groupWithItemToRemove.list.removeAt(itemIndexToRemove)
            // After the cell was removed, its and/or item has moved into the same index. Its ref
            // is dropped from the map before the second removeAt drops the item itself.
            itemsByRefId.remove(groupWithItemToRemove.list[itemIndexToRemove].refId)
            // Remove and/or item.
            groupWithItemToRemove.list.removeAt(itemIndexToRemove)
            if (itemIndexToRemove > 0 && groupWillBeRemoved) {
                // Unselect the preceding and/or item.
                val r = groupWithItemToRemove.list[itemIndexToRemove - 1]
                val cellRefValue = groupWithItemToRemove.list[itemIndexToRemove - 1].item as AndOrConditionItem
                r.item = cellRefValue.copy(isSelected = false)
                groupWithItemToRemove.extraItems = null
            }
        } else {
            // Only 2 items were in the group.
            // Remove the group.
            val indexOfGroup = conditionGroups.indexOf(groupWithItemToRemove)
            // In this branch the flag means the removed group was the last one.
            if ((conditionGroups.size - 1) == indexOfGroup) {
                // The last group is removed.
                groupWillBeRemoved = true
            }
            conditionGroups.removeAt(indexOfGroup)
            val removedTrailingItem = groupWithItemToRemove.trailingItem
            if (removedTrailingItem != null) {
                itemsByRefId.remove(removedTrailingItem.refId)
            }
            // Index 1 of a two-item group is its only in-group and/or item.
            itemsByRefId.remove(groupWithItemToRemove.list[1].refId)
            if (conditionGroups.isEmpty()) {
                // With no groups left, the bottom list of available conditions is shown again so a
                // first condition can be added.
                this.availableConditionItems = createAvailableConditionItems(null)
            } else if (groupWillBeRemoved) {
                // Unselect the 'or' of the last group.
                val lastCellRef = conditionGroups.last().trailingItem
                if (lastCellRef != null) {
                    val trailingItem = lastCellRef.item as AndOrConditionItem
                    lastCellRef.item = trailingItem.copy(isSelected = false)
                }
                this.availableConditionItems = null
            }
        }
        conditionsCount--
        // Remove cell ref from market data manager.
        val cellRefList = orderConditionTypeToMarketDataManagerMap[itemToRemove.conditionType]
        if (cellRefList != null) {
            for (ref in cellRefList) {
                ref.onConditionRemoved(itemToRemove)
            }
        }
        itemsByRefId.remove(itemToRemove.conditionItemRefId)
        // The placeholder is keyed by cellRefId here. buildItems keys placeholders by the cell's
        // conditionItemRefId.
        pendingItemsByRefId.remove(cellRefId)
        state.value = state.value.copy(
            hasConditionCells = conditionGroups.isNotEmpty(),
            list = buildItemList(),
        )
    }

    /**
     * Clears the event by setting the field on the current state object in place, so no new
     * StateFlow value is emitted. The other clear methods below work the same way.
     */
    fun clearErrorMessage() {
        state.value.attemptToAddConditionOverMaxLimitEvent = null
    }

    override fun showDatePickerForItem(cellRefId: String) {
        val conditionCellItem = itemsByRefId[cellRefId]?.item as? ConditionCellItem
        if (conditionCellItem == null) {
            logger.err("Could not find condition cell ref in showDatePickerForItem.")
            return
        }
        // A new picker event is set only while no picker event is pending, so repeated taps do not
        // replace the open request.
        if (state.value.showDatePickerEvent == null) {
            val dtv = DateConditionValue(
                cellRefId,
                conditionCellItem.inputCellValue.date,
                asyncInitialParams.timeZoneId
            )
            state.value = state.value.copy(showDatePickerEvent = dtv)
        }
    }

    fun clearDatePickerDialog() {
        state.value.showDatePickerEvent = null
    }

    /**
     * Creates the list of available conditions.
     * @param itemId the group to show the list in, or null for the list below all groups.
     */
    fun createAvailableConditionItems(itemId: String?): List<AvailableConditionItem> {
        val result: MutableList<AvailableConditionItem> = ArrayList(availableConditionList.list().size)
        var i = 0
        for (awardedAvailableCondition in availableConditionList.list()) {
            val id = UUID.randomUUID().toString()
            val conditionType: OrderConditionType =
                OrderConditionType.fromKey(awardedAvailableCondition.key())
            result.add(
                AvailableConditionItem(
                    id,
                    itemId,
                    conditionType,
                    i == 0,
                    i == availableConditionList.list().size - 1,
                    null
                )
            )
            i++
        }
        return result
    }

    /**
     * Creates a condition cell and the and/or item following it.
     */
    fun createConditionCells(
        groupId: String,
        it: OrderConditionType,
        savedOrderConditionParam: OrderConditionParam? = null,
        v: OrderConditionsToolSearchResultHolder? = null
    ): MutableList<ConditionCellRef> {
        // Saved parameters are used when present, otherwise the initial ones.
        val savedUiOrderConditionParam = savedOrderConditionParam?.let {
            UiOrderConditionParam.toUiParam(it, asyncInitialParams.timeZoneId)
        } ?: it.getInitialUIOrderConditionParam(asyncInitialParams.timeZoneId)

        if (v != null) {
            // Apply tool filters to 'savedUiOrderConditionParam'.
            v.applyTo(savedUiOrderConditionParam)
        }

        val conditionId = UUID.randomUUID().toString()
        val conditionCellItemId = UUID.randomUUID().toString()
        val conditionCell = ConditionCellItem(
            conditionCellItemId,
            conditionId,
            groupId,
            state.value.isModifyMode,
            false,
            it,
            it.getInputCellValue(savedUiOrderConditionParam),
            savedUiOrderConditionParam,
            OrderConditionMarketDataParam()
        )
        val conditionItemRef = ConditionCellRef(conditionId, conditionCell)

        val andOrItemRefId = UUID.randomUUID().toString()
        val andOrItemId = UUID.randomUUID().toString()
        val isAndOfOrVisible = true
        val andOrItem = AndOrConditionItem(
            andOrItemId,
            andOrItemRefId,
            isAndOfOrVisible,
            false,
            groupId,
            state.value.isModifyMode
        )
        val andOrRef = ConditionCellRef(andOrItemRefId, andOrItem)

        val cellRefList = orderConditionTypeToMarketDataManagerMap[it]
        if (cellRefList != null) {
            for (ref in cellRefList) {
                ref.onAddCondition(conditionItemRef)
            }
        }
        this.itemsByRefId[conditionId] = conditionItemRef
        this.itemsByRefId[andOrItemRefId] = andOrRef

        return mutableListOf(conditionItemRef, andOrRef)
    }

    /**
     * The group's trailing and/or ref is put into itemsByRefId so the 'or' click can find it. The
     * top and bottom edge items are display-only and are not registered.
     */
    fun createConditionGroup(
        type: OrderConditionType,
        orderConditionParam: OrderConditionParam? = null,
        toolSearchResult: OrderConditionsToolSearchResultHolder? = null
    ): ConditionGroup {
        val groupId = UUID.randomUUID().toString()
        val andOrItemRefId = UUID.randomUUID().toString()
        val andOrItemId = UUID.randomUUID().toString()
        val andOrItem = AndOrConditionItem(
            andOrItemId,
            andOrItemRefId,
            false,
            false,
            groupId,
            state.value.isModifyMode
        )

        val trailingItem = ConditionCellRef(andOrItemRefId, andOrItem)
        itemsByRefId.put(andOrItemRefId, trailingItem)

        val topEdgeItem = GroupVerticalEdgeItem(UUID.randomUUID().toString(), true)
        val cellRefList = createConditionCells(groupId, type, orderConditionParam, toolSearchResult)

        val bottomEdgeItem = GroupVerticalEdgeItem(UUID.randomUUID().toString(), false)

        return ConditionGroup(
            groupId,
            topEdgeItem,
            cellRefList,
            bottomEdgeItem,
            null,
            trailingItem
        )
    }

    /**
     * Only the first group that has extraItems is changed, and its last list entry, which must be
     * an AndOrConditionItem, is unselected.
     */
    fun hideGroupAvailableConditions() {
        // Remove the available conditions list shown inside a group and unselect its 'and' item.
        for (group in conditionGroups) {
            if (group.extraItems != null) {
                group.extraItems = null
                val cellRef = group.list.last()
                val lastItem = group.list.last().item as AndOrConditionItem
                cellRef.item = lastItem.copy(isSelected = false)
                break
            }
        }
    }

    /**
     * Finds the AvailableConditionItem by its ID.
     */
    fun findAvailableConditionItem(id: String): AvailableConditionItem? {
        val items = availableConditionItems
        if (items != null) {
            for (item in items) {
                if (item.id == id) {
                    return item
                }
            }
        }
        for (group in conditionGroups) {
            val extraItems = group.extraItems
            if (extraItems != null) {
                for (item in extraItems) {
                    if (item.id == id) {
                        return item
                    }
                }
            }
        }
        return null
    }

    override fun showPriceMethodSelectorBottomSheetForItem(cellRefId: String) {
        val cellRef = itemsByRefId[cellRefId]
        val itemToShowPriceMethodsFor = if (cellRef == null)
            null
        else
            cellRef.item as? ConditionCellItem

        if (itemToShowPriceMethodsFor == null) {
            logger.err("Could not find condition cell ref in showPriceMethodSelectorBottomSheetForItem.")
            return
        }
        // Like the pickers, the selector event is set only while none is pending. It carries the
        // cell's current price method id and the trigger method ids from its market data params.
        if (state.value.showPriceTriggerSelectorEvent == null) {
            val ptv = PriceTriggerCondition(
                cellRefId,
                itemToShowPriceMethodsFor.inputCellValue.priceMethodId,
                itemToShowPriceMethodsFor.marketDataParam.priceTriggerMethodIds!!
            )
            state.value = state.value.copy(showPriceTriggerSelectorEvent = ptv)
        }
    }

    /**
     * Only condition cells match, so the id of an and/or item gives null even when it is present.
     */
    fun findConditionCellItem(id: String): ConditionCellItem? {
        for (group in conditionGroups) {
            for (cellRef in group.list) {
                if (cellRef.item.id == id && cellRef.item.isConditionCell) {
                    return cellRef.item as ConditionCellItem
                }
            }
        }
        return null
    }

    fun currentState(): OrderConditionsViewState {
        return state.value
    }

    /* OrderConditionsListener callbacks */
    override fun onAddCondition(
        availableCondition: AvailableConditionItem,
        toolSearchResult: OrderConditionsToolSearchResultHolder?
    ) {
        // For a type that needs a contract, the first call with no search result only asks the UI
        // for a contract search and returns. The UI is expected to call this again with the
        // result.
        if (availableCondition.type.toolSearchRequired() && toolSearchResult == null) {
            if (state.value.showContractSearchEvent == null) {
                val data = ContractDetailsSectionInfo(
                    availableCondition.id, availableCondition.type.key,
                    availableConditionsById[availableCondition.type.key]?.secTypes()
                )
                state.value = state.value.copy(showContractSearchEvent = data)
            }
            return
        }
        // A group id means the item came from a list shown inside a group ('and'). Without one it
        // came from the bottom list ('or'), and a new group is created.
        if (availableCondition.groupId != null) {
            var group: ConditionGroup? = null
            for (g in conditionGroups) {
                if (g.id == availableCondition.groupId) {
                    group = g
                    break
                }
            }
            if (group == null) {
                return
            }
            // new condition is added.
            group.extraItems = null

            val uiParams =
                availableCondition.type.getInitialUIOrderConditionParam(asyncInitialParams.timeZoneId)
            if (toolSearchResult != null) {
                toolSearchResult.applyTo(uiParams)
            }
            val conditionId = UUID.randomUUID().toString()
            val conditionCellItemId = UUID.randomUUID().toString()
            // This path passes an empty string where createConditionCells passes the type's
            // getInputCellValue of the params.
            val conditionCell = ConditionCellItem(
                conditionCellItemId,
                conditionId,
                group.id,
                state.value.isModifyMode,
                false,
                availableCondition.type,
                "",
                uiParams,
                OrderConditionMarketDataParam()
            )
            val conditionItemRef = ConditionCellRef(conditionId, conditionCell)

            val andOrItemRefId = UUID.randomUUID().toString()
            val andOrItemId = UUID.randomUUID().toString()
            val isAndOrVisible = true
            val andOrItem = AndOrConditionItem(
                andOrItemId,
                andOrItemRefId,
                isAndOrVisible,
                false,
                group.id,
                state.value.isModifyMode
            )
            val andOrRef = ConditionCellRef(andOrItemRefId, andOrItem)

            group.list.add(conditionItemRef)
            group.list.add(andOrRef)
            this.itemsByRefId.put(conditionId, conditionItemRef)
            this.itemsByRefId.put(andOrItemRefId, andOrRef)
            val cellRefList = orderConditionTypeToMarketDataManagerMap[availableCondition.type]
            if (cellRefList != null) {
                for (ref in cellRefList) {
                    ref.onAddCondition(conditionItemRef)
                }
            }
        } else {
            // new group is added.
            val group = this.createConditionGroup(availableCondition.type, toolSearchResult = toolSearchResult)
            conditionGroups.add(group)
            // Hides the bottom list once a new group is placed.
            this.availableConditionItems = null
        }
        conditionsCount++
        state.value = state.value.copy(
            hasConditionCells = conditionGroups.isNotEmpty(),
            list = buildItemList(),
        )
    }

    val viewStateFlow: StateFlow<OrderConditionsViewState>
        get() = state

    /**
     * The operator comes from positions: the first cell of the first group gets null, the first
     * cell of any other group gets "or", and the rest get "and". Example: groups [A, a, B, b] and
     * [C, c] give A null, B "and", C "or". Index 0 is always a cell, because lists start with a
     * cell.
     */
    fun buildOrderConditionsMessage(): OrderConditionsMessage {
        val conditions: MutableList<OrderCondition> = ArrayList()

        for (groupIndex in conditionGroups.indices) {
            val cellRefList = conditionGroups[groupIndex].list
            for (i in cellRefList.indices) {
                // take only condition cells
                if (cellRefList[i].item.isConditionCell) {
                    var conditionOperator: String?
                    if (groupIndex == 0 && i == 0) {
                        conditionOperator = null
                    } else if (i == 0) {
                        // The first condition of a group is joined with 'or'.
                        conditionOperator = "or"
                    } else {
                        // other conditions in the same group are joined with 'and'.
                        conditionOperator = "and"
                    }
                    val item = cellRefList[i].item as ConditionCellItem
                    val orderConditionParam =
                        UiOrderConditionParam.toOrderConditionParam(item.inputCellValue)
                    val key = item.conditionType.key
                    val params = item.conditionType.getCleanOrderConditionParamForResult(orderConditionParam)
                    conditions.add(OrderCondition(key, conditionOperator, params))
                }
            }
        }

        // The header's checked state and the extended hours flag form the first two fields of the
        // details.
        val headerResult = orderConditionsHeaderItem.isChecked
        val toolResult = allowExtHoursItem.isChecked
        val details = OrderConditionDetails(headerResult, toolResult, conditions)
        return OrderConditionsMessage(details)
    }

    override fun onUserInteraction() {
        state.value = state.value.copy(list = this.buildItemList())
    }

    override fun onDataChanged() {
        // Each call flips the extended hours checkbox before rebuilding the list.
        allowExtHoursItem.isChecked = !allowExtHoursItem.isChecked
        state.value = state.value.copy(list = this.buildItemList())
    }

    val hasPendingItems: Boolean
        get() = pendingItemsByRefId.isNotEmpty()

    /**
     * Runs from onTimeZoneChanged. It needs asyncInitialParams already set, because
     * restoreConditions creates cells with its time zone.
     */
    fun initConditionItems() {
        val logoManager = CompanyLogoConditionManager(this)
        val dailyPnlManager = DailyPnlCellUpdater(this, params.selectedAccountOrAllocId)
        val cushionListener = CushionConditionTracker(this, params.selectedAccountOrAllocId)

        // Each condition type lists the callbacks that are told about added and removed cells and
        // that startMarketData and stopMarketData subscribe or unsubscribe. marketDataSubscriber
        // and marketDataManager are shared between type entries, and types with no entry get no
        // callbacks.
        orderConditionTypeToMarketDataManagerMap = mapOf<OrderConditionType, List<ConditionCallback>>(
            OrderConditionType.DAILY_PNL to listOf<ConditionCallback>(dailyPnlManager),
            OrderConditionType.MARGIN_CUSHION to listOf<ConditionCallback>(cushionListener),
            OrderConditionType.LAST_PRICE to listOf<ConditionCallback>(
                marketDataSubscriber,
                marketDataManager,
                ConditionCellManager(
                    this,
                    ConditionCellManager.lastPriceFields,
                    listOf(
                        marketDataSubscriber,
                        marketDataManager
                    )
                ),
                logoManager,
                OrderRulesMarketDataManager(this)
            ),
            OrderConditionType.VOLUME to listOf<ConditionCallback>(
                marketDataSubscriber,
                ConditionCellManager(
                    this,
                    ConditionCellManager.volumeFields,
                    listOf(marketDataSubscriber)
                ),
                logoManager
            ),
            OrderConditionType.CHANGE_PERCENT to listOf<ConditionCallback>(
                ConditionCellManager(
                    this,
                    ConditionCellManager.changePercentFields
                ),
                logoManager
            ),
            OrderConditionType.FEE_RATE to listOf<ConditionCallback>(
                ConditionCellManager(
                    this,
                    ConditionCellManager.feeRateFields
                ),
                logoManager
            ),
            OrderConditionType.SHORTABLE_SHARES to listOf<ConditionCallback>(
                marketDataSubscriber,
                ConditionCellManager(
                    this,
                    ConditionCellManager.shortableSharesFields,
                    listOf(marketDataSubscriber)
                ),
                logoManager
            ),
            OrderConditionType.INSTRUMENTS_TRADED to listOf<ConditionCallback>(
                ConditionCellManager(
                    this,
                    ConditionCellManager.instrumentsTradedFields
                ),
                logoManager
            )
        )

        // In modify mode the saved cancelOrder value is used as is. Otherwise it stays checked
        // only when conditional cancellation is also allowed; for example, cancelOrder true with
        // cancellation not allowed gives false.
        val allowExtHoursChecked =
            if (params.isModifyMode)
                defaultConditions.cancelOrder
            else
                (defaultConditions.cancelOrder && params.isConditionalCancellationAllowed)

        orderConditionsHeaderItem = OrderConditionsHeaderItem(
            "header",
            allowExtHoursChecked,
            params.isConditionalCancellationAllowed,
            state.value.isModifyMode
        )

        // The banner lists the order types that support cancel-if, joined with ", ", and is shown
        // only when conditional cancellation is not allowed.
        if (!params.isConditionalCancellationAllowed) {
            val orderedTypes = params.cancelIfSupportedOrderTypeDisplayNames.joinToString(", ")
            val bannerText: String = ResourceStrings.getString(
                R.string.CONDITIONAL_CANCELLATION_INFO_BANNER_DESC_V3,
                orderedTypes
            )
            condCancelNotAllowedBanner = InfoBannerItem(
                "cond_cancel_not_allowed_info_banner",
                bannerText
            )
        }

        modificationDisclaimerItem = ModificationDisclaimerItem("modification_disclaimer")

        allowExtHoursItem = AllowExtHoursItem(
            "allow_ext_hours",
            defaultConditions.allowExtHours,
            !state.value.isModifyMode
        )
        // The extended hours banner exists only outside modify mode and when outside trading hours
        // are not allowed. buildItemList shows it only while the checkbox is checked.
        if (!params.isOutsideTradingHoursAllowed &&
            !state.value.isModifyMode
        ) {
            val tokenName = params.timeInForceTokenDisplayName
            val bannerText: String = ResourceStrings.getString(
                R.string.ORDER_CONDITIONS_EXT_HOURS_DISCLAIMER_INFO,
                tokenName
            )
            allowExtHoursInfoBanner = InfoBannerItem(
                "allow_ext_hours_info_banner",
                bannerText
            )
        }

        gfisItem = GfisItem("gfis")

        // Without saved conditions the list of available conditions is shown.
        val items = defaultConditions.conditions
        if (items.isEmpty()) {
            this.availableConditionItems = createAvailableConditionItems(null)
        } else {
            this.availableConditionItems = null
        }
        restoreConditions(items)
        // Snapshot taken after the restore, so isModified compares later edits with the restored
        // conditions and not with the raw saved list.
        orderConditionsMessageBeforeModification = buildOrderConditionsMessage()
        // update UI with defaults.
        state.value = state.value.copy(
            hasConditionCells = conditionGroups.isNotEmpty(),
            list = buildItemList(),
            isScreenReadyToDisplay = true
        )
        // Covers a startMarketData call that came before the screen was ready, when that call
        // skipped subscribing.
        if (active) {
            startMarketData()
        }
    }

    override fun onOrderConditionsInputCellParamsChanged(
        cellRefId: String,
        newParams: OrderConditionsInputCell.Params
    ) {
        val cellRef = itemsByRefId[cellRefId]
        val cellItem = if (cellRef == null)
            null
        else
            cellRef.item as? ConditionCellItem
        if (cellItem != null) {
            val configParam = newParams.inputValue
            // The type stores the raw input into the cell's input value object itself. The error
            // flag and the display string are then set directly on the same item.
            cellItem.conditionType.saveInputCellValue(cellItem.inputCellValue, configParam)
            cellItem.isError = newParams.isError
            cellItem.inputCellValueString = newParams.inputValue
            state.value = state.value.copy(list = this.buildItemList())
        } else {
            logger.err("Could not find condition cell ref in onOrderConditionsInputCellParamsChanged.")
        }
    }

    /**
     * Saved conditions arrive as a flat list with a conjunction each. An "and" adds a cell to the
     * current group, and an "or" starts a new group and selects the previous group's trailing
     * item. Unsupported types are dropped first.
     */
    fun restoreConditions(conditions: List<OrderCondition>) {
        val allConditions = conditions.toMutableList()
        // Keep only conditions with supported types.
        val supportedConditions: MutableList<OrderCondition> = ArrayList()
        for (i in allConditions.indices) {
            val condition = allConditions[i]
            if (availableConditionsById.containsKey(condition.key)) {
                supportedConditions.add(condition)
            } else if (condition.conjunction == "or" && allConditions.size > (i + 1)) {
                // If the first element of a group is skipped, the next item in the same group
                // has to be joined with 'or'.
                val itemAfterRemovedCondition = allConditions[i + 1].copy(conjunction = "or")
                allConditions[i + 1] = itemAfterRemovedCondition
            }
        }
        if (supportedConditions.isEmpty()) {
            return
        }
        var currentGroup = createConditionGroup(
            OrderConditionType.fromKey(supportedConditions[0].key),
            supportedConditions[0].param
        )
        conditionGroups.add(currentGroup)

        for (conditionIndex in supportedConditions.indices) {
            val condition = supportedConditions[conditionIndex]
            // Counts every supported condition, including the first one that the group above
            // already created.
            this.conditionsCount++
            if (conditionIndex == 0) {
                // skip since we already added a group with it.
                continue
            }
            if (condition.conjunction.equals("and", ignoreCase = true)) {
                val prevAndOrItemRef = currentGroup.list.last()
                val andOrItem = currentGroup.list.last().item as AndOrConditionItem
                prevAndOrItemRef.item = andOrItem.copy(isSelected = true)

                val cellsToAdd = createConditionCells(
                    currentGroup.id,
                    OrderConditionType.fromKey(condition.key),
                    condition.param
                )
                currentGroup.list.addAll(cellsToAdd)
            }
            if (condition.conjunction.equals("or", ignoreCase = true)) {
                // Select the trailing item of the previous group.
                val previousAndOrItemRef = currentGroup.trailingItem
                if (previousAndOrItemRef != null) {
                    val prevAndOrItem = previousAndOrItemRef.item as AndOrConditionItem
                    previousAndOrItemRef.item = prevAndOrItem.copy(isSelected = true)
                }

                // Add another group.
                currentGroup = this.createConditionGroup(
                    OrderConditionType.fromKey(condition.key),
                    condition.param
                )
                conditionGroups.add(currentGroup)
            }
        }
        // In modify mode only what is chosen stays visible: unselected trailing items are dropped,
        // and each group keeps its cells and its selected and/or items.
        if (state.value.isModifyMode) {
            for (group in conditionGroups) {
                if (!(group.trailingItem?.item as AndOrConditionItem).isSelected) {
                    group.trailingItem = null
                }
                // Keep condition cells and selected and/or items only.
                group.list.retainAll { cellRef ->
                    cellRef.item.isConditionCell || (cellRef.item as AndOrConditionItem).isSelected
                }
            }
        }
    }

    /**
     * @return 'false' if there are cells with errors, and sets respective behaviour for the cells.
     */
    fun validateConditions(): Boolean {
        // The count check stops the all() from being true on an empty set of groups.
        if (conditionsCount != 0) {
            // LTE Date Time condition cannot exist on its own.
            val onlyLteDateTimeConditions = conditionGroups.all { group ->
                group.list.all { cellRef ->
                    if (cellRef.item.isConditionCell) {
                        val cellItem = cellRef.item as ConditionCellItem
                        cellItem.conditionType == OrderConditionType.DATE_TIME &&
                            cellItem.inputCellValue.operator == "<="
                    } else {
                        true
                    }
                }
            }
            if (onlyLteDateTimeConditions) {
                state.value = state.value.copy(
                    showStandaloneLteTimeConditionErrorEvent = StandaloneLteTimeConditionErrorEvent()
                )
                return false
            }
        }

        var hasEmptyCellWithNonEmptySibling = false
        for (group in conditionGroups) {
            for (cellRef in group.list) {
                if (cellRef.item.isConditionCell) {
                    val ci = cellRef.item as ConditionCellItem
                    val isInputFilled = ci.conditionType.isInputCellFilled(ci.inputCellValue)
                    // Compared with false so that a null from isInputCellFilled does not mark the
                    // cell as an error.
                    if ((isInputFilled == false)) {
                        // mark empty cell error
                        cellRef.item = ci.copy(isError = true)
                        hasEmptyCellWithNonEmptySibling = true
                    }
                }
            }
        }
        if (hasEmptyCellWithNonEmptySibling) {
            state.value = state.value.copy(
                list = buildItemList(),
                showNotAllCellsFilledErrorEvent = NotAllCellsFilledErrorEvent()
            )
        }
        return !hasEmptyCellWithNonEmptySibling
    }

    fun clearDateInPastError() {
        state.value.showDateInPastErrorEvent = null
    }

    override fun showTimePickerForItem(cellRefId: String) {
        val cellRef = itemsByRefId[cellRefId]
        val cellItem = if (cellRef == null)
            null
        else
            cellRef.item as? ConditionCellItem
        if (cellItem == null) {
            logger.err("Could not find condition cell ref in showTimePickerForItem.")
            return
        }
        if (state.value.showTimePickerEvent == null) {
            val ttv = TimeConditionValue(
                cellRefId,
                cellItem.inputCellValue.time,
                asyncInitialParams.timeZoneId
            )
            state.value = state.value.copy(showTimePickerEvent = ttv)
        }
    }

    override fun onOrderConditionsSelectorParamsChanged(
        cellRefId: String,
        newParams: OrderConditionsSelector.Params
    ) {
        val cellRef = itemsByRefId[cellRefId]
        if (cellRef == null) {
            logger.err("Could not find condition cell ref in onOrderConditionsSelectorParamsChanged.")
            return
        }
        val cellItem = cellRef.item as ConditionCellItem
        // The first selector option means "<=" and the second ">=". When the chosen option already
        // matches the operator, nothing changes and no new state is published.
        if (cellItem.inputCellValue.operator == "<=" && newParams.isFirstSelected
            || cellItem.inputCellValue.operator == ">=" && !newParams.isFirstSelected
        ) {
            return
        }
        val operatorString = if (newParams.isFirstSelected) "<=" else ">="
        var cell = cellItem.copy(
            inputCellValue = cellItem.inputCellValue.copy(operator = operatorString)
        )
        // The type may change the cell further after the operator changes, for example the fields
        // that depend on the direction.
        cell = cellItem.conditionType.changeConditionCellItemBasedOnNewSelectorValue(
            cell,
            newParams.isFirstSelected
        )
        cellRef.item = cell
        state.value = state.value.copy(list = this.buildItemList())
    }

    fun clearDiscardConditionDialog() {
        state.value.showDiscardConditionDialogEvent = null
    }

    fun clearNotAllCellsFilledError() {
        state.value.showNotAllCellsFilledErrorEvent = null
    }

    fun clearPriceTriggerSelector() {
        state.value.showPriceTriggerSelectorEvent = null
    }

    fun clearTimePickerDialog() {
        state.value.showTimePickerEvent = null
    }

    fun clearContractSearch() {
        state.value.showContractSearchEvent = null
    }

    fun clearRemoveConditionConfirmation() {
        state.value.showRemoveConditionConfirmationEvent = null
    }

    fun clearStandaloneLteTimeConditionError() {
        state.value.showStandaloneLteTimeConditionErrorEvent = null
    }

    /**
     * Each time zone change stores the new params and runs the whole item setup again.
     */
    override fun onTimeZoneChanged(orderConditionsAsyncInitialParams: AsyncInitialParams) {
        asyncInitialParams = orderConditionsAsyncInitialParams
        this.initConditionItems()
    }

    /**
     * The chosen date is joined with the cell's saved time in the params time zone and compared
     * with the current moment in that zone. Example: time 09:30 and today's date while it is 10:00
     * there gives the past-date event, and the cell keeps its old date. With no time set, no check
     * runs.
     */
    fun onDateSelected(cellRefId: String, selectedDate: LocalDate) {
        val cellRef = this.itemsByRefId[cellRefId]
        if (cellRef == null) {
            return
        }
        val cellItem: ConditionCellItem? = cellRef.item as? ConditionCellItem
        if (cellItem == null) {
            return
        }
        val time = cellItem.inputCellValue.time
        var errorDate = false
        if (time != null) {
            val currentTime: ZonedDateTime =
                ZonedDateTime.of(LocalDateTime.now(), ZoneId.of(TimeZone.getDefault().getID()))
            val tzCurrent = currentTime.withZoneSameInstant(ZoneId.of(asyncInitialParams.timeZoneId))
            val newValueLdt = LocalDateTime.of(selectedDate, time)
            val newValue = ZonedDateTime.of(newValueLdt, ZoneId.of(asyncInitialParams.timeZoneId))
            errorDate = newValue.isBefore(tzCurrent)
        }
        if (errorDate) {
            state.value = state.value.copy(showDateInPastErrorEvent = DateInPastErrorEvent())
        } else {
            val newCellItem = cellItem.copy(
                inputCellValue = cellItem.inputCellValue.copy(date = selectedDate)
            )
            // A cell marked by validateConditions loses its error flag once the type reports its
            // input as filled.
            if (newCellItem.isError) {
                val emptyCell = newCellItem.conditionType.isInputCellFilled(newCellItem.inputCellValue) == false
                newCellItem.isError = emptyCell
            }
            cellRef.item = newCellItem
            state.value = state.value.copy(list = this.buildItemList())
        }
    }

    /**
     * Only the price method id changes here. A ref that is missing leaves the state unchanged.
     */
    fun onPriceMethodSelected(cellRefId: String, selectedPriceMethodId: String) {
        val cellRef = itemsByRefId[cellRefId]
        if (cellRef == null) {
            return
        }

        val t = cellRef.item as ConditionCellItem
        val newCell: ConditionCellItem = t.copy(
            inputCellValue = t.inputCellValue.copy(priceMethodId = selectedPriceMethodId)
        )
        cellRef.item = newCell
        state.value = state.value.copy(list = this.buildItemList())
    }

    /**
     * Same past-moment check as onDateSelected, joining the saved date with the chosen time. It is
     * skipped when no date is set.
     */
    fun onTimeSelected(cellRefId: String, selectedTime: LocalTime) {
        val cellRef = itemsByRefId[cellRefId]
        if (cellRef == null) {
            return
        }
        val cellItem: ConditionCellItem? = cellRef.item as? ConditionCellItem
        if (cellItem == null) {
            return
        }
        val date = cellItem.inputCellValue.date
        var errorDate = false
        if (date != null) {
            val currentTime: ZonedDateTime =
                ZonedDateTime.of(LocalDateTime.now(), ZoneId.of(TimeZone.getDefault().getID()))
            val tzCurrent = currentTime.withZoneSameInstant(ZoneId.of(asyncInitialParams.timeZoneId))
            val newValueLdt = LocalDateTime.of(date, selectedTime)
            val newValue = ZonedDateTime.of(newValueLdt, ZoneId.of(asyncInitialParams.timeZoneId))
            errorDate = newValue.isBefore(tzCurrent)
        }
        if (errorDate) {
            state.value = state.value.copy(showDateInPastErrorEvent = DateInPastErrorEvent())
        } else {
            val newCellItem = cellItem.copy(
                inputCellValue = cellItem.inputCellValue.copy(time = selectedTime)
            )
            if (newCellItem.isError) {
                val emptyCell = newCellItem.conditionType.isInputCellFilled(newCellItem.inputCellValue) == false
                newCellItem.isError = emptyCell
            }
            cellRef.item = newCellItem
            state.value = state.value.copy(list = this.buildItemList())
        }
    }

    /**
     * Builds the current message and compares it with the snapshot from initConditionItems, using
     * the message's equals.
     */
    fun isModified(): Boolean {
        val value = orderConditionsMessageBeforeModification
        val configDetails = this.buildOrderConditionsMessage()
        return value != configDetails
    }

    override fun onOrItemClicked(itemRefId: String) {
        val cellRef = itemsByRefId[itemRefId]
        val andOrItem = if (cellRef == null)
            null
        else
            cellRef.item as? AndOrConditionItem
        if (andOrItem == null) {
            logger.err("Could not find condition cell ref in onOrItemClicked.")
            return
        }
        // With 10 conditions already present, the over-limit event is raised and nothing is added.
        if (conditionsCount == 10) {
            state.value = state.value.copy(attemptToAddConditionOverMaxLimitEvent = OverMaxLimitEvent())
            return
        }
        var cellGroup: ConditionGroup? = null
        // find the group with 'and/or' divider.
        for (group in conditionGroups) {
            if (group.id == andOrItem.groupId) {
                cellGroup = group
                break
            }
        }
        if (cellGroup == null) {
            return
        }
        // Hide the available conditions shown inside a group.
        this.hideGroupAvailableConditions()

        // Or divider was chosen.
        val trailingItem = cellGroup.trailingItem
        if (trailingItem != null) {
            trailingItem.item = andOrItem.copy(isSelected = true)
        }
        this.availableConditionItems = createAvailableConditionItems(null)
        state.value = state.value.copy(list = this.buildItemList())
    }

    override fun onHeaderSelectorParamsChanged(newParams: OrderConditionsSelector.Params) {
        // The header counts as checked when the second selector option is chosen.
        orderConditionsHeaderItem = orderConditionsHeaderItem.copy(isChecked = !newParams.isFirstSelected)
        state.value = state.value.copy(list = this.buildItemList())
    }

    override fun onShowDiscardDialog() {
        state.value = state.value.copy(showDiscardConditionDialogEvent = DiscardConditionDialogEvent())
    }

    override fun onAndItemClicked(itemRefId: String) {
        val cellRef = itemsByRefId[itemRefId]
        val andOrItem = if (cellRef == null)
            null
        else
            cellRef.item as? AndOrConditionItem
        if (andOrItem == null) {
            logger.err("Could not find condition cell ref in onAndItemClicked.")
            return
        }
        if (conditionsCount == 10) {
            state.value = state.value.copy(attemptToAddConditionOverMaxLimitEvent = OverMaxLimitEvent())
            return
        }
        var group: ConditionGroup? = null
        // find the group with 'and/or' divider.
        for (j in conditionGroups) {
            if (j.id == andOrItem.groupId) {
                group = j
                break
            }
        }
        if (group == null) {
            return
        }
        val cellRefList = group.list
        // indexOfLast matches by item id, and the result is used as an index without a not-found
        // check.
        val andItemPosition = cellRefList.indexOfLast { it.item.id == andOrItem.id }

        // Select the clicked 'and' item.
        cellRefList[andItemPosition].item = andOrItem.copy(isSelected = true)

        // Hide the available conditions shown inside another group.
        this.hideGroupAvailableConditions()

        // Show the available conditions inside the group.
        val conditionFields: List<AvailableConditionItem> = this.createAvailableConditionItems(group.id)
        group.extraItems = conditionFields

        // hide the bottom available conditions list if present
        if (availableConditionItems != null) {
            availableConditionItems = null
            val lastGroup = conditionGroups.last()
            val lastAnd = lastGroup.trailingItem
            if (lastAnd != null) {
                lastAnd.item = (lastAnd.item as AndOrConditionItem).copy(isSelected = false)
            }
        }
        state.value = state.value.copy(list = this.buildItemList())
    }

    /**
     * Until isScreenReadyToDisplay is set, no subscription happens and the callback map is not
     * read. The active flag still records the request for initConditionItems.
     */
    override fun startMarketData() {
        if (state.value.isScreenReadyToDisplay) {
            // Do not start market data until all screen is ready to display.
            for (conditionCallbacks in orderConditionTypeToMarketDataManagerMap.values) {
                for (conditionCallback in conditionCallbacks) {
                    conditionCallback.subscribe()
                }
            }
        }
        active = true
    }

    override fun stopMarketData() {
        if (state.value.isScreenReadyToDisplay) {
            // Cancel only started market data.
            for (conditionCallbacks in orderConditionTypeToMarketDataManagerMap.values) {
                for (conditionCallback in conditionCallbacks) {
                    conditionCallback.unsubscribe()
                }
            }
        }
        active = false
    }

    /**
     * Holds one 'or' group. The list alternates condition cells and and/or items, extraItems is
     * the list of available conditions shown inside the group, and trailingItem is the 'or' item
     * shown after the group.
     */
    inner class ConditionGroup(
        val id: String,
        private var topEdge: GroupVerticalEdgeItem,
        val list: MutableList<ConditionCellRef>,
        private var bottomEdge: GroupVerticalEdgeItem,
        var extraItems: List<AvailableConditionItem>?,
        var trailingItem: ConditionCellRef?
    ) {
        /**
         * Returns final list of items to display.
         * Condition cells that are not ready to display are replaced with placeholders.
         */
        fun buildItems(): MutableList<Any> {
            // Output order: top edge, cells (or placeholders) and and/or items, the in-group list
            // of available conditions, bottom edge, then the trailing item.
            val items: MutableList<Any> = ArrayList()
            items.add(topEdge)
            for (cellRef in list) {
                val item = cellRef.item
                if (item.isConditionCell) {
                    val cellItem = item as ConditionCellItem
                    var marketDataReady = false
                    // A cell waits for market data only when its type can fill an initial value
                    // from it and the input is not filled yet. It is then ready once the
                    // subscriber reports a state for the ref that is not loading.
                    if (cellItem.conditionType.supportsMarketDataInitialValue() &&
                        cellItem.conditionType.isInputCellFilled(cellItem.inputCellValue) != true
                    ) {
                        val state = marketDataSubscriber.stateFor(cellRef.refId)

                        marketDataReady = state != null && !state.isLoading
                    } else {
                        // No need to wait for market data.
                        marketDataReady = true
                    }
                    if (cellItem.conditionType.isReadyToDisplay(cellItem) &&
                        marketDataReady
                    ) {
                        // A cell that becomes ready drops its placeholder, so hasPendingItems
                        // turns false once no cell is waiting.
                        if (pendingItemsByRefId[cellItem.conditionItemRefId] != null) {
                            pendingItemsByRefId.remove(cellItem.conditionItemRefId)
                        }
                        items.add(cellItem)
                    } else {
                        // Replace with pending state placeholder.
                        var pendingState = pendingItemsByRefId[cellItem.conditionItemRefId]
                        // The placeholder is made once per ref and reused on later rebuilds, so
                        // its random id stays the same while the cell waits.
                        if (pendingState == null) {
                            pendingState =
                                PlaceholderConditionItem(
                                    UUID.randomUUID().toString(),
                                    cellItem.conditionItemRefId
                                )
                            pendingItemsByRefId[cellItem.conditionItemRefId] = pendingState
                        }
                        items.add(pendingState)
                    }
                } else {
                    items.add(item)
                }
            }

            val extra = extraItems
            if (extra != null) {
                items.addAll(extra)
            }
            items.add(bottomEdge)
            val trailing = trailingItem
            if (trailing != null) {
                items.add(trailing.item)
            }

            return items
        }
    }

    companion object
}
