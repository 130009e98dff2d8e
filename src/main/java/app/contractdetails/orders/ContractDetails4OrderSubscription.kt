/*
 * Subscribes to orders for the contract shown in a contract-details section. Construction
 * registers the subscription with the section's subscription manager. The base class calls
 * createTableModel with a record, which yields a table model keyed by that record's conid and
 * exchange. That nested model extends the orders table model with extra data flags and the fixed
 * filter key "cd", and builds a ContractDetailsRowsTable that also receives the contract data.
 * Callers can store and read back one OrderRow on the subscription.
 */
package app.contractdetails.orders

import atws.activity.contractdetails.ContractDetailsData
import atws.activity.contractdetails.ContractDetailsRowsTable
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.app.R
import atws.impact.contractdetails3.sections.ContractDetailsOrdersSubscription
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import app.contracts.ConidExchange
import app.jaltavio.table.OrderRow
import app.jaltavio.table.OrdersTableModel
import app.orders.FilterableModel
import app.resources2.ResourceStrings
import control.Record

class ContractDetails4OrderSubscription(
    key: SubscriptionKey,
    fragLogic: ContractDetails4SectionFragLogic,
    cdData: ContractDetailsData
) : ContractDetailsOrdersSubscription(key, cdData.getRecord(), cdData) {

    class ContractJaltaVioTableModel(
        list: List<*>?,
        private val cdData: ContractDetailsData,
        c: ConidExchange
    ) : OrdersTableModel(c, list) {

        override fun getModelName(): String = "ContractDetails4OrderSubscription.ContractJaltaVioTableModel"

        override fun getFilterKey(): String = "cd"

        override fun dataFlags(): Long {
            // The OR keeps every flag the parent sets and adds these bits on top; a bit the parent
            // already sets stays set.
            return super.dataFlags() or 0x1800000L
        }

        override fun createModel(
            d: ConidExchange,
            list: List<*>?,
            parentOrderId: Int
        ): FilterableModel {
            // Passes dataFlags() rather than the parent's flags, so the added bits reach the rows
            // table along with the "cd" filter key and cdData.
            return ContractDetailsRowsTable(
                this,
                this,
                d,
                dataFlags(),
                list,
                parentOrderId,
                cacheKey,
                filterKey,
                cdData
            )
        }

        override fun selectNext(): String {
            // Returns the localized no-orders text rather than selecting anything.
            return ResourceStrings.getString(R.string.NO_ORDERS)
        }
    }

    init {
        // Registration runs during construction, so fragLogic must already hold its subscription
        // manager; when it is null only an error is logged and the subscription stays
        // unregistered.
        val cdSubManager = fragLogic.subscriptionManager

        if (cdSubManager != null) {
            cdSubManager.registerSubscription(this, fragLogic.carouselIdx)
        } else {
            logger().err(".constructor can't register subscription. CD subscription manager was not found")
        }
    }

    override fun loggerName(): String {
        return "ContractDetails4OrderSubscription"
    }


    override fun createTableModel(
        record: Record,
        list: List<*>?,
        cdData: ContractDetailsData
    ): OrdersTableModel {
        return ContractJaltaVioTableModel(list, cdData, record.conidExchange())
    }

    /**
     * Stays null until setRow is called; getRow then returns the last row set.
     */
    private var row: OrderRow? = null

    fun getRow(): OrderRow? {
        return row
    }

    fun setRow(row: OrderRow) {
        this.row = row
    }
}
