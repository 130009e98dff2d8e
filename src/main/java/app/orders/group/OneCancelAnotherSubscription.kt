/*
 * Holds the view state of the one-cancels-another order group as a StateFlow, subscribes market
 * data records for each order's contract, and requests one order preview per order. onSubscribe
 * rebuilds the state from the OcaGroup singleton, creates and sends the records that match
 * recordFilter, and then sends the preview requests. Preview replies arrive at previewListener.
 * Each reply is parsed from JSON, matched to an order through that order's comment, and written
 * onto the order before the state is rebuilt. onUnsubscribe sends the records that match as
 * inactive and then empties the record set.
 */
package app.orders.group

import android.app.Activity
import atws.activity.base.ActivityHost
import atws.activity.orders.AttachedOrderType
import atws.activity.orders.oca.OneCancelAnotherOrdersPreview
import atws.activity.orders.oca.OneCancelsAnotherOrderDescription
import atws.shared.activity.base.BaseSubscription
import app.contracts.ContractDetailsOpener
import control.AllowedFeatures
import control.ConnectionController
import control.ListenableSource
import control.Record
import flags.ChartPriceSelectSubscription
import flags.OrderPreviewListener
import flags.OrderPreviewRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import app.marketdata.IntFlags
import app.marketdata.MarketDataField
import records.RecordUpdatable
import text.StringUtils
import utils.JsonUtils

class OneCancelAnotherSubscription(key: BaseSubscription.SubscriptionKey) : BaseSubscription(key) {
    /**
     * Single source of UI state. Updates replace it through copy so that observeState collectors
     * receive a new value, except clearUpdatedEvent, which edits the current object.
     */
    private var viewStateFlow = MutableStateFlow(
        OneCancelsAnotherViewState(
            orders = emptyList(),
            isModified = false,
            ordersUpdatedEvent = null
        )
    )

    /**
     * Records created in onSubscribe for each order's contract, kept in insertion order and
     * emptied in onUnsubscribe.
     */
    private val records: MutableSet<Record> = LinkedHashSet<Record>()
    private val recordFilter: ListenableSource = object : ListenableSource {
        // Field set requested for each record: the fullColumns flags, plus compactColumns only
        // when the one-cancels-all market data feature is allowed.
        override fun getRecordSource(): IntFlags {
            return IntFlags(fullColumns).apply {
                if (AllowedFeatures.isOneCancelsAllMktDataEnabled()) {
                    addFlags(compactColumns)
                }
            }
        }

        // After the default handling, the record is pushed to the attached host only if that host
        // implements RecordUpdatable; otherwise the update goes no further.
        override fun onRecord(record: Record) {
            super.onRecord(record)
            val activityHost = host
            if (activityHost is RecordUpdatable) {
                activityHost.updateFromRecord(record)
            }
        }
    }

    private val previewListener = object : OrderPreviewListener {
        // A null preview is ignored. The payload is matched to the order whose comment equals the
        // preview's order key, which is the key that requestOrderPreviews stored there; if no
        // order matches, applyPreview returns without changes.
        override fun onOrderPreviewData(preview: OrderPreviewRequest.OrdersPreview?) {
            logger().log(".onOrderPreviewData: $preview")
            preview?.also {
                val ordersPreview: OneCancelAnotherOrdersPreview? = it.jsonPayload().let { json ->
                    JsonUtils.parse<OneCancelAnotherOrdersPreview>(
                        json,
                        OneCancelAnotherOrdersPreview::class.java
                    )
                }
                applyPreview(
                    ordersPreview,
                    viewStateFlow.value.orders.firstOrNull { order: GroupOrder ->
                        StringUtils.isEqual(it.getOrderKey(), order.getComment())
                    }
                )
            }
        }

        override fun onError(error: String?) {
            logger().err(error)
        }
    }

    companion object {
        private val fullColumns = IntFlags(
            MarketDataField.FIELD_ASK,
            MarketDataField.FIELD_POSITION,
            MarketDataField.FIELD_LISTING_EXCHANGE,
            MarketDataField.FIELD_UNREALIZED_PNL,
            MarketDataField.FIELD_PROFILE_NAME,
            MarketDataField.FIELD_ASK_SIZE,
            MarketDataField.FIELD_COST,
            MarketDataField.FIELD_USAGE_REQUIREMENTS
        ).addFlags(ContractDetailsOpener.buildEligibilityRules())
        private val compactColumns = IntFlags(
            MarketDataField.FIELD_LIQUIDITY,
            MarketDataField.FIELD_SHORT_DESC,
            MarketDataField.FIELD_TIMEZONE,
            MarketDataField.FIELD_TRADING_HOURS
        )
    }

    /**
     * Rebuilds the state from the OcaGroup singleton: its current orders, modified when the group
     * is not synced, and a fresh OrdersUpdatedEvent for observers to react to.
     */
    fun updateViewState() {
        viewStateFlow.value = viewStateFlow.value.copy(
            orders = OcaGroup.getInstance().orders(),
            isModified = !OcaGroup.getInstance().isSynced,
            ordersUpdatedEvent = OrdersUpdatedEvent()
        )
    }

    fun observeState(): StateFlow<OneCancelsAnotherViewState> {
        return viewStateFlow;
    }

    fun isModified(): Boolean {
        return viewStateFlow.value.isModified;
    }

    /**
     * Refreshes only the modified flag and leaves the orders and the pending event as they are.
     */
    fun updateModified() {
        viewStateFlow.value = viewStateFlow.value.copy(
            isModified = !OcaGroup.getInstance().isSynced
        )
    }

    /**
     * Sets the field on the current state object in place. No new value is assigned to the flow,
     * so collectors are not notified.
     */
    fun clearUpdatedEvent() {
        viewStateFlow.value.ordersUpdatedEvent = null
    }

    public override fun onAttach(fragment: ActivityHost) {
        super.onAttach(fragment)
        updateViewState()
    }

    /**
     * Order matters: the state is rebuilt first so that records and previews cover the current
     * orders. Records matching recordFilter as active are sent in one list, and refreshRecords
     * skips an empty list.
     */
    override fun onSubscribe() {
        updateViewState()
        viewStateFlow.value.orders.map { order: GroupOrder ->
            ConnectionController.getInstance().createRecord(order.contract.conid)
        }.also {
            records.addAll(it)
        }
        records.mapNotNull { rec ->
            filterActiveRecord(rec, recordFilter)
        }.let {
            refreshRecords(it)
        }
        requestOrderPreviews()
    }

    override fun onResume(activity: Activity?) {
    }

    override fun onPause(activity: Activity?) {
    }

    /**
     * Mirror of onSubscribe: records that match as inactive are sent, then the set is emptied so
     * that a later subscribe starts fresh.
     */
    public override fun onUnsubscribe() {
        records.mapNotNull { rec ->
            filterInactiveRecord(rec, recordFilter)
        }.let {
            refreshRecords(it)
        }
        records.clear()
    }

    /**
     * An order is previewed when its status message or its comment is empty; orders that already
     * have both are skipped. The value returned by sendMessage is stored as the comment and
     * becomes the key that onOrderPreviewData matches on.
     */
    fun requestOrderPreviews() {
        viewStateFlow.value.orders.forEach { groupOrder ->
            if (StringUtils.isEmpty(groupOrder.getStatusMessage()) || StringUtils.isEmpty(groupOrder.getComment())) {
                val request = OrderPreviewRequest.create(groupOrder.getOrderParams())
                groupOrder.setComment(
                    ConnectionController.getInstance().sendMessage(
                        request, ChartPriceSelectSubscription(previewListener)
                    )
                )
            }
        }
    }


    /**
     * Each description's type name, looked up as an empty string when missing, selects which two
     * order fields receive its first and second values. When findById yields null, the values go
     * to status message and warning. A non-empty status message, together with the stored comment,
     * keeps requestOrderPreviews from asking again. Other types are ignored.
     */
    private fun applyPreview(ocaOrdersPreview: OneCancelAnotherOrdersPreview?, groupOrder: GroupOrder?) {
        ocaOrdersPreview ?: return
        groupOrder ?: return
        ocaOrdersPreview.getDescriptions().forEach { desc: OneCancelsAnotherOrderDescription ->
            val typeName = (desc.getTypeName() ?: "")
            val attachedType: AttachedOrderType? = AttachedOrderType.findById(typeName);
            val first = desc.getFirstValue()
            val second = desc.getSecondValue()
            when (attachedType) {
                AttachedOrderType.STOP_LOSS -> {
                    groupOrder.setTimeInForce(first)
                    groupOrder.setLastPrice(second)
                }

                AttachedOrderType.PROFIT_TAKER -> {
                    groupOrder.setSymbol(first)
                    groupOrder.setExchange(second)
                }

                null -> {
                    groupOrder.setStatusMessage(first)
                    groupOrder.setWarning(second)
                }

                else -> {}
            }
        }
        // The state is rebuilt once, after all descriptions have been applied.
        updateViewState()
    }

    fun refreshRecords(records: List<Record>) {
        if (records.isNotEmpty()) {
            ConnectionController.getInstance()
                .sendRecordList(records)
        }
    }

    /**
     * Returns the record itself when it matches the filter as active, else null so that mapNotNull
     * drops it.
     */
    fun filterActiveRecord(source: Record, filter: ListenableSource?): Record? {
        return source.takeIf { record ->
            record.matchesActive(filter, true)
        }
    }

    fun filterInactiveRecord(source: Record, filter: ListenableSource?): Record? {
        return source.takeIf { record ->
            record.matchesInactive(filter, true)
        }
    }

    /**
     * Removes the order from the shared OcaGroup and republishes the state. Records and previews
     * are left untouched here.
     */
    fun cancelOrder(localOrderId: String) {
        OcaGroup.getInstance().removeChildOrder(localOrderId);
        updateViewState()
    }
}
