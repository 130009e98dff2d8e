/*
 * Lets the user reorder portfolio page tabs and toggle their visibility, then writes the result to
 * user storage on exit. fillAdapter builds the rows either from the default manage-tabs list or
 * from saved sort keys with hidden flags, and the nested adapter and row holder render and move
 * them. onSaveAndExit merges the edited order with any stored pages missing from the editor,
 * stores it when it differs, and broadcasts EDITOR_CLOSED.
 */
package atws.activity.portfolio.edit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.portfolio.PortfolioPages
import atws.activity.quotes.edit.BasePageEditActivity2
import atws.activity.quotes.edit.BaseQuoteEditAdapter
import atws.activity.quotes.edit.BaseQuoteEditAdapter.AdapterListener
import atws.activity.quotes.edit.ItemMoveCallback
import atws.app.R
import atws.shared.activity.configmenu.ConfigMenuHost
import atws.shared.persistent.UserPersistentStorage
import control.AllowedFeatures
import java.util.function.Consumer
import java.util.stream.Collectors
import navigation.NavigateAwayListener
import pages.PortfolioPageRow
import utils.Logger2

class PortfolioPagesEditActivity : BasePageEditActivity2<PortfolioPageRow>(), NavigateAwayListener, ConfigMenuHost {
    private var m_adapter: PortfolioPagesAdapter? = null
    /**
     * Without saved keys the default list is used and its key order is recorded as the original
     * order; with keys, a_initialSortHiddens must be at least as long, and symbols that no longer
     * map to a page are dropped.
     */
    override fun fillAdapter(bundle: Bundle?, a_newRowSymbol: String?, a_initialSortKeys: Array<String?>?, a_initialSortHiddens: BooleanArray?) {
        val originalList: ArrayList<PortfolioPageRow> = ArrayList()
        if (a_initialSortKeys == null) {
            val originalOrder: MutableList<String?> = ArrayList()
            PortfolioPages.itemsForManageTabs()
                    .map { p: Pair<PortfolioPages?, Boolean?> -> PortfolioPageRow(p.first!!, p.second!!) }
                    .forEach(Consumer { r: PortfolioPageRow ->
                        originalList.add(r)
                        originalOrder.add(r.getKey())
                    })
            originalOrder(originalOrder.toTypedArray())
        } else {
            for (i in a_initialSortKeys.indices) {
                val page = PortfolioPages.bySymbol(a_initialSortKeys[i])
                if (page != null) {
                    val visible = !a_initialSortHiddens!![i]
                    originalList.add(PortfolioPageRow(page, visible))
                }
            }
        }
        m_adapter = PortfolioPagesAdapter(originalList, this)
    }

    override fun adapter(): BaseQuoteEditAdapter<PortfolioPageRow>? {
        return m_adapter
    }

    override fun dismissPageConfigurationDialog() {
        super<BasePageEditActivity2>.dismissPageConfigurationDialog()
    }

    /**
     * The edited rows come first in displayed order, paired with their visibility; stored pages
     * absent from the editor are appended with their stored visibility. Storage is written and the
     * broadcast sent only when the resulting list does not equal the current one, and the activity
     * finishes in every case.
     */
    override fun onSaveAndExit(a_intent: Intent?) {
        if (m_adapter != null) {
            val storage = UserPersistentStorage.getInstance()
            if (storage != null) {
                var changedPages = m_adapter!!.getRows().stream()
                        .map { r -> Pair(r.key, !r.isHidden()) }
                        .collect(Collectors.toList())
                val storedPages = PortfolioPages.userOrderedPages().collect(Collectors.toList())
                if (storedPages.size != PortfolioPages.values().size) {
                    Logger2.warn("Not all portfolio pages are in storage. Should reinstall or clear shared prefs.")
                }
                val changedSymbols = changedPages.stream().map { p -> p.first }.collect(Collectors.toList())
                val notChanged = storedPages.stream()
                        .filter { s -> !changedSymbols.contains(s.first.symbol()) }
                        .collect(Collectors.toList())
                val actualOrder: MutableList<Pair<String?, Boolean>> = ArrayList()
                actualOrder.addAll(changedPages)
                actualOrder.addAll(notChanged.stream()
                        .map { p -> Pair(p.first.symbol(), p.second) }
                        .collect(Collectors.toList()))
                val currentPages = storage.portfolioPages().collect(Collectors.toList<Any>())
                if (currentPages != actualOrder) {
                    storage.setPortfolioPages(actualOrder.stream())
                    LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(EDITOR_CLOSED))
                }
            } else {
                logger().err(".onSaveAndExit values were not saved. Storage is not initialized")
            }
        } else {
            logger().err(".onSaveAndExit values were not saved. Adapter is not initialized")
        }
        finish()
    }

    /**
     * Always reports a change, so save handling runs on every exit; needSaveConfirmation returning
     * false keeps it from prompting.
     */
    override fun isChanged(): Boolean {
        return true
    }

    override fun itemMoveCallback(): ItemMoveCallback {
        return ItemMoveCallback(adapter())
    }

    override fun loggerName(): String {
        return "PortfolioPagesEditActivity"
    }

    /**
     * Runs the continuation at once; this screen never blocks navigation.
     */
    override fun navigateAway(a_r: Runnable?) {
        a_r?.run()
    }

    class PortfolioPagesAdapter(a_rows: ArrayList<PortfolioPageRow>, a_listener: AdapterListener)
        : BaseQuoteEditAdapter<PortfolioPageRow>(a_rows, a_listener) {
        override fun onRowDropped(a_from: Int, a_holder: RowHolder) {}

        override fun onRowMoved(a_from: Int, a_to: Int) {
            // A drop onto position 0 is redirected to 1, so no row can be moved above the first
            // one.
            val to = if (a_to == 0) 1 else a_to
            super.onRowMoved(a_from, to)
        }

        override fun onBindViewHolder(a_holder: RecyclerView.ViewHolder, a_pos: Int) {
            (a_holder as PortfolioPageRowHolder).bind(getRow(a_pos))
        }

        override fun onCreateViewHolder(a_parent: ViewGroup, a_viewType: Int): RowHolder {
            val view = LayoutInflater.from(a_parent.context).inflate(R.layout.column_editor_row, a_parent, false)
            return PortfolioPageRowHolder(view, getListener())
        }

        inner class PortfolioPageRowHolder(a_v: View, listener: AdapterListener?) : RowHolder(a_v, listener) {
            private val rowText: TextView
            private val checkBox: CheckBox

            override fun bind(a_row: PortfolioPageRow) {
                super.bind(a_row)
                rowText.text = a_row.displayName()
                // The checkbox state is set only for hideable rows; others hide the box with
                // INVISIBLE, which keeps its layout space so row text stays aligned.
                if (a_row.isHideable()) {
                    checkBox.isChecked = !a_row.isHidden()
                }
                checkBox.visibility = if (a_row.isHideable()) View.VISIBLE else View.INVISIBLE
            }

            override fun toggle(a_row: PortfolioPageRow) {
                super.toggle(a_row)
                // Flips the box locally after the base toggle, keeping the view in step without a
                // rebind.
                checkBox.isChecked = !checkBox.isChecked
            }

            override fun canRearrange(a_row: PortfolioPageRow?): Boolean {
                // Rows marked non-movable cannot be dragged; all others defer to the base rule.
                return if (a_row != null && !a_row.isMovable()) false else super.canRearrange(a_row)
            }

            init {
                rowText = a_v.findViewById(R.id.row_text)
                checkBox = a_v.findViewById(R.id.check_id)
            }
        }
    }

    override fun configItemsPresent(): Boolean {
        // Config menu items appear only when the extended feature set is allowed.
        return AllowedFeatures.isAtwsExtendedAllowed()
    }

    companion object {
        /**
         * Broadcast action sent after a changed page order has been stored, so listeners can
         * reload their tabs.
         */
        const val EDITOR_CLOSED = "PortfolioPagesEditorClosed"

        @JvmStatic
        fun createStartIntent(a_context: Context): Intent {
            return Intent(a_context, PortfolioPagesEditActivity::class.java)
        }
    }

    override fun supportsTheming(): Boolean {
        return true
    }

    override fun contentRes(): Int {
        return R.layout.quote_page_edit
    }

    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_nofyi_back
    }

    override fun needSaveConfirmation(): Boolean {
        return false
    }

    override fun titleResId(): Int {
        return R.string.MANAGE_TABS
    }
}
