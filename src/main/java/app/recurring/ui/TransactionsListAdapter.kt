/*
 * Feeds the recurring-investment transactions list from the fragment's subscription. loadRows()
 * rebuilds every row from the subscription's filtered investments, pairing each one with its order
 * record by conId. updateRecord() later puts a fresh order record into the matching rows and
 * refreshes only those rows. The constructor attaches the adapter to a list view found in the
 * header layout, so that layout must contain it.
 */
package app.recurring.ui

import android.widget.ListView
import atws.activity.recurringinvesttment.BaseRecurringInvestmentFragment
import atws.app.R
import atws.shared.recurringinvestment.RecurringInvestmentManager
import atws.shared.ui.table.ColumnIdsTableAdapter
import atws.shared.ui.table.ColumnLayout
import control.Record
import app.resources2.ResourceStrings

class TransactionsListAdapter(fragment: BaseRecurringInvestmentFragment, flags: Int, layout: ColumnLayout) :
    ColumnIdsTableAdapter(fragment, flags, layout) {
    lateinit var listView2: ListView
    private val fragment = fragment

    override fun getNoDataText(): String {
        // While the manager is still loading, the empty list shows a loading message rather than
        // saying there is nothing to display.
        val resourcesId =
            if (RecurringInvestmentManager.getInstance()
                    .isLoading
            ) R.string.LOADING else R.string.NO_ITEMS_TO_DISPLAY
        return ResourceStrings.getString(resourcesId)
    }

    override fun isHeaderFixedHeight(): Boolean {
        return false
    }

    fun loadRows() {
        val ordersList = rows
        ordersList.clear()
        // The fragment must already hold a subscription of this type, or the !! or the cast
        // throws.
        val subscription: RecurringInvestmentSubscription = fragment.subscription!! as RecurringInvestmentSubscription
        val records = subscription.filteredInvestments
        if (!records.isEmpty()) {
            for (record in records) {
                // An investment with no entry in recordMap gets a row with a null order record.
                val ordersRecord = subscription.recordMap[record.conId]
                ordersList.add(SubscriptionRecord(record, ordersRecord))
            }
        }
        notifyChange()
    }

    fun updateRecord(record: Record) {
        val items = rows
        if (items.isEmpty()) {
            return
        }
        val total = items.size
        // Every row whose conId matches is updated, so duplicate investments are all refreshed,
        // each with its own row notification.
        for (i in 0 until total) {
            val item = items[i] as SubscriptionRecord
            val sub = item.subscription
            if (sub != null && sub.conId == record.getContract().conid()) {
                item.record = record
                notifyRowChanged(i)
            }
        }
    }

    init {
        listView2 = findHeaderView(R.id.transactions_list) as ListView
        listView2.setAdapter(this)
    }
}
