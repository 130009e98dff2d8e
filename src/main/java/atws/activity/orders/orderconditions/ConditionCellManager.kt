/*
 * Keeps condition cells in step with live market data for their contracts. Cell refs are grouped
 * by the Record found for each item's conid. A record has this manager as a listener while it has
 * cells, and is dropped once its last cell leaves. Record updates move to the UI thread, and when
 * the changed tags include any flag from flagsHolder, every cell of that record is refreshed and
 * the list listener is told. onReset detaches all records but keeps the groups, so a later onApply
 * subscribes them again.
 */
package atws.activity.orders.orderconditions

import atws.shared.app.BaseTwsPlatform
import control.ConnectionController
import control.ListenableSource
import control.MktDataChangesSet
import control.Record
import java.util.UUID
import app.marketdata.IntFlags
import app.marketdata.MarketDataField

class ConditionCellManager(
    private val listUpdateListener: ConditionRefreshListener,
    private val flagsHolder: IntFlags,
    private val cellListeners: List<CellListener>? = null
) : ConditionCallback,
    ListenableSource {

    /**
     * Records this manager currently listens to; the value is always true, so the map works as a
     * set that stops a record from being subscribed twice.
     */
    private val subscribedRecords = mutableMapOf<Record, Boolean>()
    /**
     * Cells shown per record; a record stays here after onReset so onApply can subscribe it again.
     */
    private val cellsByRecord = mutableMapOf<Record, MutableSet<ConditionCellRef>>()

    override fun onRecordUpdated(
        record: Record,
        mktDataChangesSet: MktDataChangesSet?
    ) {
        // Matching and refreshing run on the UI thread, since they replace cell items and call the
        // listeners.
        BaseTwsPlatform.runOnUiThread {
            notifyIfFlagsMatch(mktDataChangesSet, record)
        }
    }

    override fun onConditionChanged(item: ConditionCellItem) {
        // Items without a conid have no record and are ignored.
        val conId = item.uiOrderConditionParam.conid ?: return
        val record = ConnectionController.instance().getRecord(conId)
        val cellRefSet = cellsByRecord[record]
        if (cellRefSet != null) {
            // Matches by item id, so the ref is found even after refreshCell has replaced its item
            // with a copy.
            cellRefSet.removeIf { it.item.id == item.id }
            // The record's last cell is gone, so stop listening and forget the record.
            if (cellRefSet.isEmpty()) {
                unsubscribeRecord(record)
                cellsByRecord.remove(record)
            }
        }
    }

    override fun onReset() {
        cellsByRecord.keys.forEach { record ->
            record.removeListener(this, true)
            ConnectionController.instance().sendRecordUpdate(record)
        }
        // Only the subscription marks are cleared; cellsByRecord keeps its entries, so
        // subscribeRecord's check passes again on onApply.
        subscribedRecords.clear()
    }

    override fun onConditionRemoved(conditionCellRef: ConditionCellRef) {
        val conditionCellItem = conditionCellRef.item as ConditionCellItem
        val conId = conditionCellItem.uiOrderConditionParam.conid ?: return
        val record = ConnectionController.instance().getRecord(conId)
        // The ref is refreshed and the list redrawn before the ref is added under its record and
        // the record subscribed.
        refreshCell(conditionCellRef)
        listUpdateListener.onListUpdated()
        if (cellsByRecord.containsKey(record)) {
            cellsByRecord[record]?.add(conditionCellRef)
        } else {
            cellsByRecord[record] = mutableSetOf(conditionCellRef)
        }
        subscribeRecord(record)
    }

    override fun onApply() {
        cellsByRecord.keys.forEach { record ->
            subscribeRecord(record)
        }
    }

    /**
     * The same flags decide which changed tags cause a refresh in notifyIfFlagsMatch.
     */
    override fun getRecordSource(): IntFlags = flagsHolder

    fun subscribeRecord(record: Record) {
        // Skips records that are already subscribed or have no cells, so a second onApply adds no
        // second listener.
        if (!subscribedRecords.containsKey(record) && cellsByRecord.containsKey(record)) {
            record.addListener(this, true)
            ConnectionController.instance().sendRecordUpdate(record)
            subscribedRecords[record] = true
        }
    }

    /**
     * Unconditional, unlike subscribeRecord; callers decide whether the record is still needed.
     */
    fun unsubscribeRecord(record: Record) {
        record.removeListener(this, true)
        ConnectionController.instance().sendRecordUpdate(record)
        subscribedRecords.remove(record)
    }

    fun refreshCell(conditionCellRef: ConditionCellRef) {
        val item = conditionCellRef.item as ConditionCellItem
        // A fresh random id makes each refresh give the ref an item unequal to the previous one,
        // even though no other field changes.
        conditionCellRef.item = item.copy(
            marketDataParam = item.marketDataParam.copy(id = UUID.randomUUID().toString())
        )
        cellListeners?.forEach { it.onConditionCellChanged(conditionCellRef) }
    }

    // Refreshes the record's cells once any of the watched flags is among the changed tags
    private fun notifyIfFlagsMatch(
        mktDataChangesSet: MktDataChangesSet?, record: Record
    ) {
        // No change set means there are no tags to compare.
        if (mktDataChangesSet == null) {
            return
        }
        val flagValues = flagsHolder.flags()
        flagValues.forEach {
            if (mktDataChangesSet.getTags().contains(it)) {
                val cellRefSet = cellsByRecord[record]
                if (cellRefSet != null) {
                    cellRefSet.forEach { cellRef -> refreshCell(cellRef) }
                    listUpdateListener.onListUpdated()
                }
                // Stops at the first matching flag, so an update that changes BID_SIZE and
                // ASK_SIZE together refreshes the cells once, not twice.
                return
            }
        }
    }

    companion object {
        /**
         * Fields that every column set starts with; each IntFlags set below adds its own fields to
         * these.
         */
        val baseColumns = arrayOf(
            MarketDataField.SYMBOL, MarketDataField.SEC_TYPE, MarketDataField.CONTRACT_DESCRIPTION_1,
            MarketDataField.CONTRACT_DESCRIPTION_2, MarketDataField.CONTRACT_DESCRIPTION_4,
            MarketDataField.COMPANY_NAME, MarketDataField.IS_EVENT_TRADING
        )

        val extendedColumns = IntFlags(
            *baseColumns, MarketDataField.BID_SIZE, MarketDataField.ASK_SIZE, MarketDataField.HIGH,
            MarketDataField.LOW, MarketDataField.LOW_TIME, MarketDataField.HIGH_TIME,
            MarketDataField.LISTING_EXCHANGE, MarketDataField.BID_ALL, MarketDataField.ASK_EXCHANGE
        )

        val compactColumns = IntFlags(
            *baseColumns, MarketDataField.BID_SIZE, MarketDataField.ASK_SIZE, MarketDataField.MARK,
            MarketDataField.BID_ALL
        )

        val lightColumns = IntFlags(
            *baseColumns, MarketDataField.BID_SIZE, MarketDataField.ASK_SIZE, MarketDataField.LAST_SIZE,
            MarketDataField.BID_ALL
        )

        val priceColumns = IntFlags(
            *baseColumns, MarketDataField.BID_SIZE, MarketDataField.ASK_SIZE, MarketDataField.HIGH,
            MarketDataField.LOW, MarketDataField.LOW_TIME, MarketDataField.LISTING_EXCHANGE,
            MarketDataField.BID_ALL
        )

        val eventColumns = IntFlags(
            *baseColumns, MarketDataField.BID_SIZE, MarketDataField.ASK_SIZE, MarketDataField.VOLATILITY,
            MarketDataField.BID_ALL
        )

        val companyNameColumns = IntFlags(MarketDataField.COMPANY_NAME)
    }

    /**
     * Told after refreshCell has replaced a ref's item.
     */
    interface CellListener {
        fun onConditionCellChanged(conditionCellRef: ConditionCellRef)
    }
}
