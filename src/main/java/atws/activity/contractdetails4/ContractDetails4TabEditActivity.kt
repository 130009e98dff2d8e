/*
 * Drives an editor that can only reorder the contract-details tabs. fillAdapter builds the rows in
 * one of two ways: from the full tab list, which is then recorded as the original order, or by
 * rebuilding a given original order against the current tabs. TabAdapter shows these rows behind a
 * header view at position 0, and ItemMoveCallback lets the user drag them. On save, the tab codes
 * are joined in their new order and stored in user storage. A TABS_EDITOR_CLOSED local broadcast
 * then reports that the editor closed.
 */
package atws.activity.contractdetails4

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.contractdetails4.config.ContractDetails4TabDescriptor
import atws.activity.quotes.edit.BasePageEditActivity2
import atws.activity.quotes.edit.BaseQuoteEditAdapter
import atws.activity.quotes.edit.ItemMoveCallback
import atws.app.R
import atws.shared.activity.configmenu.ConfigMenuHost
import atws.shared.persistent.UserPersistentStorage
import atws.shared.ui.table.ToggleState
import navigation.NavigateAwayListener

@SuppressLint("Registered")
class ContractDetails4TabEditActivity : BasePageEditActivity2<ContractDetails4TabItem>(), NavigateAwayListener, ConfigMenuHost {

    override fun dismissPageConfigurationDialog() {
        super<BasePageEditActivity2>.dismissPageConfigurationDialog()
    }

    override fun supportsTheming(): Boolean {
        return true
    }

    private fun loadAllItems(): List<ContractDetails4TabDescriptor> {
        return ContractDetails4TabDescriptor.getTabs()
    }

    @StringRes
    override fun titleResId(): Int {
        return R.string.REARRANGE_TABS
    }

    @LayoutRes
    override fun contentRes(): Int {
        return R.layout.quote_page_edit
    }

    @LayoutRes
    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_nofyi_back
    }

    override fun needSaveConfirmation(): Boolean {
        return false
    }

    override fun onSaveAndExit(intent: Intent?) {
        val sb = StringBuilder()
        // Codes are appended in row order with no separator; rows with codes A, B and C save as
        // ABC.
        for (item in m_adapter!!.rows as ArrayList<ContractDetails4TabItem>) {
            sb.append(item.code)
        }

        UserPersistentStorage.getInstance()?.saveCdTabs(sb.toString())
        // This is sent only after the new order is stored, so a receiver that reads the saved tabs
        // sees the new order.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("TABS_EDITOR_CLOSED"))
        finish()
    }

    private var m_adapter: TabAdapter? = null

    override fun navigateAway(runnable: Runnable?) {
        runnable?.run()
    }

    override fun adapter(): BaseQuoteEditAdapter<ToggleState>? {
        return m_adapter
    }

    private fun makeRow(tab: ContractDetails4TabDescriptor): ContractDetails4TabItem {
        return ContractDetails4TabItem(tab)
    }

    override fun fillAdapter(savedInstanceState: Bundle?, updCode: String?, originalOrder: Array<String>?, originalHidden: BooleanArray?) {
        val rows: MutableList<ContractDetails4TabItem> = ArrayList()

        // With no original order, every tab is shown in list order, and its codes are handed to
        // the base class as the original order.
        if (originalOrder == null) {
            val allItems = loadAllItems()
            val newOrder: MutableList<String> = ArrayList()
            for (tab in allItems) {
                rows.add(makeRow(tab))
                newOrder.add(tab.code().toString())
            }
            originalOrder(newOrder.toTypedArray<String>())
        }
        else {
            val allMap = HashMap<String, ContractDetails4TabDescriptor?>()
            for (item in loadAllItems()) {
                allMap[item.code().toString()] = item
            }

            // A null code, or a code that is no longer among the tabs, is dropped. For example,
            // the order [A, X, B] with tabs A and B gives the rows A and B.
            for (originCode in originalOrder) {
                if (originCode != null && allMap.containsKey(originCode)) {
                    val item = allMap[originCode]
                    rows.add(makeRow(item!!))
                }
            }
        }

        m_adapter = TabAdapter(rows as ArrayList<ContractDetails4TabItem>, this)
    }

    /** The editor only reorders the tabs: a change is a new order. */
    override fun isChanged() = isOrderChanged

    override fun itemMoveCallback(): ItemMoveCallback? {
        return ItemMoveCallback(adapter())
    }

    override fun loggerName(): String {
        return "ContractDetails4TabEditActivity"
    }

    class TabAdapter(rows: ArrayList<ContractDetails4TabItem>, listener: BaseQuoteEditAdapter.AdapterListener) : BaseQuoteEditAdapter<ToggleState>(rows, listener) {

        companion object {}

        override fun onRowClick(index: Int, holder: RowHolder) {
        }

        /**
         * A drop on position 0 is moved to position 1, so no row can land above the header; a move
         * from 3 to 0 becomes a move from 3 to 1.
         */
        override fun onRowMoved(fromPositionInitial: Int, toPositionInitial: Int) {
            var toPosition = toPositionInitial
            if (toPosition == 0) {
                toPosition = 1 // position 0 holds the header row
            }
            super.onRowMoved(fromPositionInitial, toPosition)
        }

        /**
         * Position 0 gets view type 1 and is inflated with the header layout. Every other position
         * gets type 0 and a tab row.
         */
        override fun getItemViewType(position: Int): Int {
            if (position == 0) {
                return 1
            }
            else {
                return 0
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
            val view = LayoutInflater.from(parent.context).inflate(if (viewType == 1) R.layout.cd_4_tab_edit_header else R.layout.cd_4_tab_edit_row, parent, false)
            return TabViewHolder(view, listener)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindRowHolder(holder as BaseQuoteEditAdapter<ToggleState>.RowHolder, position)
        }

        fun bindRowHolder(holder: RowHolder, position: Int) {
            val item = getRow(position)
            // Throws when getRow returns null for the position.
            holder.bind(item!!)
        }

        inner class TabViewHolder(view: View, listener: AdapterListener?) : BaseQuoteEditAdapter<ToggleState>.RowHolder(view, listener) {

            val rowText: TextView = view.findViewById(R.id.row_text)

            /**
             * The base bind runs first, and then the row text is set to the tab's title.
             */
            fun bindRowItem(item: ContractDetails4TabItem) {
                super.bind(item)
                rowText.text = item.title
            }

            override fun bind(financialInstrument: ToggleState) {
                bindRowItem(financialInstrument as ContractDetails4TabItem)
            }
        }
    }
}
