/*
 * Lets the user reorder and tick the web sections of one contract-details section. The section id
 * is read from the launching intent. Sections named by getUserSections come first and are marked
 * checked; the other known sections follow unchecked. SectionAdapter shows each row with a
 * checkbox, and rows can be dragged. On save, the keys of rows whose isChecked is false are stored
 * as a comma list for that section id, and a SECTIONS_EDITOR_CLOSED broadcast carries the id.
 */
package atws.activity.contractdetails4

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.quotes.edit.BasePageEditActivity2
import atws.activity.quotes.edit.BaseQuoteEditAdapter
import atws.activity.quotes.edit.ItemMoveCallback
import atws.app.R
import atws.shared.activity.configmenu.ConfigMenuHost
import atws.shared.persistent.UserPersistentStorage
import atws.shared.ui.table.ToggleState
import navigation.NavigateAwayListener

@SuppressLint("Registered")
class ContractDetails4WebSectionEditActivity : BasePageEditActivity2<CheckableKeyItem>(), NavigateAwayListener, ConfigMenuHost {

    /**
     * This reports a change unconditionally, whatever state the rows are in.
     */
    override fun isChanged(): Boolean {
        return true
    }

    override fun dismissPageConfigurationDialog() {
        super<BasePageEditActivity2>.dismissPageConfigurationDialog()
    }

    override fun supportsTheming(): Boolean {
        return true
    }

    @StringRes
    override fun titleResId(): Int {
        // The title resource comes from the launching intent and is 0 when that extra is absent.
        return intent.getIntExtra("atws.activity.title", 0)
    }

    @LayoutRes
    override fun contentRes(): Int {
        return R.layout.quote_page_edit
    }

    @LayoutRes
    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_nofyi_back
    }

    override fun configItemsPresent(): Boolean {
        return allowFeedback()
    }

    /**
     * This is read from the intent in fillAdapter, and loadAllItems and the save both use it, so
     * fillAdapter must run first.
     */
    private var m_sectionId: String? = null

    override fun needSaveConfirmation(): Boolean {
        return false
    }

    override fun onSaveAndExit(intent: Intent?) {
        val sb = StringBuilder()
        // Keys are joined with commas, and the trailing comma is cut afterwards. Keys a and b give
        // "a,b", and no matching rows give an empty string.
        for (item in m_adapter!!.rows as ArrayList<CheckableKeyItem>) {
            if (!item.isChecked) {
                sb.append(item.getKey()).append(",")
            }
        }
        if (sb.isNotEmpty()) {
            sb.setLength(sb.length - 1)
        }

        UserPersistentStorage.getInstance()?.setCd4WebSections(m_sectionId, sb.toString())
        val intent = Intent("SECTIONS_EDITOR_CLOSED")
        // The section id travels with the broadcast so receivers can tell which section's list
        // changed.
        intent.putExtra("atws.contractdetails4.sectionId", m_sectionId)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        finish()
    }

    private var m_adapter: SectionAdapter? = null

    override fun navigateAway(runnable: Runnable?) {
        runnable?.run()
    }

    override fun adapter(): BaseQuoteEditAdapter<ToggleState>? {
        return m_adapter
    }

    private fun makeRow(section: WebAppSection, checked: Boolean): CheckableKeyItem {
        return CheckableKeyItem(section.name, section.tag, checked)
    }

    /**
     * Known sections are indexed by tag, and tags in the user order that are not known are
     * skipped. Known sections missing from that order are added after it, in read order,
     * unchecked. For example, known [a, b, c] with user order [c, x] gives c checked, then a and b
     * unchecked.
     */
    fun loadAllItems(): List<Pair<WebAppSection, Boolean>> {
        val sectionItems = ContractDetails4SectionUtils.readSections(m_sectionId)
        val allSections = HashMap<String, WebAppSection>()
        for (item in sectionItems) {
            allSections[item.tag] = item
        }
        val orderList = ContractDetails4SectionUtils.getUserSections(m_sectionId)
        val rows: MutableList<Pair<WebAppSection, Boolean>> = ArrayList()
        for (code in orderList) {
            if (allSections.containsKey(code)) {
                rows.add(Pair(allSections[code]!!, true))
            }
        }
        for (item in sectionItems) {
            if (!orderList.contains(item.tag)) {
                rows.add(Pair(item, false))
            }
        }
        return rows
    }

    override fun fillAdapter(savedInstanceState: Bundle?, updCode: String?, originalOrder: Array<String>?, originalHidden: BooleanArray?) {
        m_sectionId = intent.getStringExtra("atws.contractdetails4.sectionId")
        val rows: MutableList<CheckableKeyItem> = ArrayList()

        if (originalOrder == null) {
            val allItems = loadAllItems()
            val newOrder: MutableList<String> = ArrayList()
            for (tab in allItems) {
                rows.add(makeRow(tab.first, tab.second))
                newOrder.add(tab.first.tag)
            }
            originalOrder(newOrder.toTypedArray<String>())
        }
        else {
            // Each saved code is paired with the hidden flag at the same index, and checked is set
            // to that flag's inverse. Every code must still be among the read sections and
            // originalHidden must be present, or the !! calls throw.
            val allItems = ContractDetails4SectionUtils.readSections(m_sectionId)
            val allMap = HashMap<String, WebAppSection?>()
            for (item in allItems) {
                allMap[item.tag] = item
            }

            for (i in originalOrder.indices) {
                val originCode = originalOrder[i]
                val item = allMap[originCode]
                rows.add(makeRow(item!!, !originalHidden!![i]))
            }
        }

        m_adapter = SectionAdapter(rows as ArrayList<CheckableKeyItem>, this)
    }

    override fun itemMoveCallback(): ItemMoveCallback? {
        return ItemMoveCallback(adapter())
    }

    override fun loggerName(): String {
        return "ContractDetails4WebSectionEditActivity"
    }

    class SectionAdapter(rows: ArrayList<CheckableKeyItem>, listener: BaseQuoteEditAdapter.AdapterListener) : BaseQuoteEditAdapter<ToggleState>(rows, listener) {

        override fun onRowClick(index: Int, holder: RowHolder) {}

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.column_editor_row, parent, false)
            return SectionViewHolder(view, listener)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindRowHolder(holder as BaseQuoteEditAdapter<ToggleState>.RowHolder, position)
        }

        fun bindRowHolder(holder: RowHolder, position: Int) {
            val item = getRow(position) as CheckableKeyItem
            holder.bind(item)
        }

        inner class SectionViewHolder(view: View, listener: AdapterListener?) : BaseQuoteEditAdapter<ToggleState>.RowHolder(view, listener) {

            val rowText: TextView = view.findViewById(R.id.row_text)
            val checkBox : CheckBox = view.findViewById(R.id.check_id)

            fun bindRowItem(item: CheckableKeyItem) {
                super.bind(item)
                rowText.text =
                    item.name
                // The checkbox shows the inverse of isChecked. It is only updated and visible for
                // enabled items; for disabled items it is hidden.
                if (item.isEnabled()) {
                    checkBox.isChecked = !item.isChecked
                }
                checkBox.visibility = if (item.isEnabled()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }

            /**
             * This flips the item through the base toggle and then flips the checkbox directly
             * instead of rebinding the row.
             */
            fun toggle(item: CheckableKeyItem) {
                super.toggle(item)
                checkBox.isChecked = !checkBox.isChecked
            }

            override fun bind(financialInstrument: ToggleState) {
                bindRowItem(financialInstrument as CheckableKeyItem)
            }

            override fun toggle(financialInstrument: ToggleState) {
                toggle(financialInstrument as CheckableKeyItem)
            }
        }
    }
}
