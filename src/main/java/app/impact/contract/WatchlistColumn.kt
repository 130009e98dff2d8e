/*
 * Adds a centered column with a button on each row that adds the row's contract to, or removes it
 * from, the first page of the active watchlist configuration. bind builds a QuotePersistentItem
 * from the row's record and checks whether the first page already holds it. It then sets the icon,
 * accessibility description and quickAddState to match. A click hands that state to
 * ImpactQuotesUtils.addContractsToWatchlist. The button is hidden when the configuration has no
 * pages.
 */
package app.impact.contract

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.watchlist.sync.WatchlistSyncHelper
import atws.app.R
import atws.impact.quotes.ImpactQuotesUtils
import atws.shared.ui.table.ColumnCell
import atws.shared.ui.table.TableColumn
import contract.ContractSelector
import contracts.QuotePersistentItem
import atws.shared.persistent.QuotePagePersistentItem
import control.OrderEntryBase
import app.resources2.ResourceStrings
import model2.ColumnModelBase
import model2.RecordRow
import app.contracts.ContractDetails

class WatchlistColumn(columnId: String?, columnType: Int) : TableColumn(columnId, columnType, Gravity.CENTER, R.id.COLUMN_2, ResourceStrings.getString(R.string.IMPACT_SEARCH_HEADER_WATCH)) {

    override fun applyTo(view: TextView?) {
        view?.let {
            it.setText(text)
            it.gravity = gravity
        }
    }

    override fun getTitle(): String = ResourceStrings.getString(R.string.IMPACT_SEARCH_HEADER_WATCH)

    override fun createViewHolder(view: View?): ColumnCell = WatchlistCellHolder(view)

    init {
        this.minWidth = R.layout.impact_add_column
        this.defaultIndex = R.layout.impact_table_header_cell
    }

    class WatchlistCellHolder(view: View?) : ColumnCell(view) {
        /**
         * This starts as NONE and becomes ADD or REMOVE only in the branch of bind that also
         * installs the click listener. A click therefore always sees the state from the latest
         * bind.
         */
        private var quickAddState = ContractSelector.QuickAddToWatchlist.NONE
        private val addButton = view?.findViewById<ImageView>(R.id.add_watchlist_button)

        override fun bind(row: ColumnModelBase?) {
            // The !! throws NullPointerException when the active configuration's pages are null.
            val configs = WatchlistSyncHelper.getActiveConfig().pages!!
            if (configs.isNotEmpty()) {
                addButton?.visibility = View.VISIBLE
                // Only the first page is consulted, and the cast throws ClassCastException if that
                // page is not a QuotePagePersistentItem.
                val quotes = (configs.first() as QuotePagePersistentItem).quoteItems
                val record: OrderEntryBase? = recordFromRow(row)
                // The item is built even for a null record, and every builder argument is then
                // null.
                val persistentItem = buildQuoteItem(record)

                // The listener captures this bind's item, so a reused view acts on the row it
                // currently shows.
                addButton?.setOnClickListener { view ->
                    onAddClick(persistentItem, this, view)
                }

                // The button toggles: a contract already in the first watchlist is offered for removal
                if (record?.contractSpec != null && WatchlistSyncHelper.containsItemIn(persistentItem, quotes)) {
                    addButton?.setImageResource(R.drawable.ic_select_checked)
                    addButton?.setContentDescription(ResourceStrings.getString(R.string.REMOVE_FROM_WATCHLIST))
                    quickAddState = ContractSelector.QuickAddToWatchlist.REMOVE
                } else {
                    // This branch is reached for rows whose record has no contract spec, as well
                    // as for contracts not yet on the page.
                    addButton?.setImageResource(R.drawable.ic_select_add)
                    addButton?.setContentDescription(ResourceStrings.getString(R.string.IMPACT_ADD_TO_WATCHLIST))
                    quickAddState = ContractSelector.QuickAddToWatchlist.ADD
                }
            } else {
                addButton?.visibility = View.GONE
            }
        }

        /**
         * Sends a one-item list together with the holder's current state. The accessibility
         * announcement picks the added or removed message from that same state and fills it with
         * the item's display text.
         */
        private fun onAddClick(quoteItem: QuotePersistentItem, holder: WatchlistCellHolder, view: View) {
            val quotes = arrayListOf(quoteItem)
            ImpactQuotesUtils.addContractsToWatchlist(quotes, holder.quickAddState, LocalBroadcastManager.getInstance(view.context))
            view.announceForAccessibility(
                    ResourceStrings.getFormattedString(if (holder.quickAddState == ContractSelector.QuickAddToWatchlist.ADD) R.string.X_ADDED_TO_WATCHLIST
                    else R.string.X_REMOVED_FROM_WATCHLIST, quoteItem.displayText))
        }

        /**
         * The underlying and the display text both come from price's symbol. The symbol slot gets
         * exchangeCode, the tag slot gets clearingCode, and the custom name is price's name.
         */
        fun buildQuoteItem(record: OrderEntryBase?): QuotePersistentItem {
            val details: ContractDetails? = record?.price
            return QuotePersistentItem.Builder(record?.contractSpec)
                    .withUnderlying(details?.symbol)
                    .withExchange(details?.exchange)
                    .withSecType(record?.securityTypeCode)
                    .withSymbol(record?.exchangeCode)
                    .withDisplayText(details?.symbol)
                    .withDescriptions(record?.symbolName, record?.location, record?.tag, record?.note)
                    .withCustomName(details?.name)
                    .withTag(record?.clearingCode)
                    .build()
        }

        fun recordFromRow(row: ColumnModelBase?): OrderEntryBase? {
            // A row that is not a RecordRow, or that has its size flag set, yields null, which
            // bind treats as a contract not on the watchlist.
            if (row !is RecordRow || row.size) return null
            return row.record()
        }
    }
}
