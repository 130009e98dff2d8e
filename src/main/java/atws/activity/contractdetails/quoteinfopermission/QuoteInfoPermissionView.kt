/*
 * Shows a small bar of icons for a contract record: its listing exchange, a warning when it is not
 * tradable, and any quote-info permissions that have icons. Tapping the bar holder opens a bottom
 * sheet with the details. The constructor wires up the click listener and adapter and starts with
 * the grid layout. Each refresh rebuilds the whole item list, picks the grid or the horizontal
 * list by how many items there are, and submits the list to the shared adapter. Both layout
 * managers are created once and swapped in and out.
 */
package atws.activity.contractdetails.quoteinfopermission

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.marketdata.IntFlags
import app.marketdata.MarketDataField
import app.navigation.NavigationHub
import app.quoteinfo.QuoteInfoPermissionBarAdapter
import app.quoteinfo.QuoteInfoPermissionBarItem
import atws.activity.contractdetails.TradingPermissionUtils
import atws.app.R
import atws.shared.columnchooser.IconResolver
import atws.shared.util.BaseUIUtil
import control.Record
import options.QuoteInfoPermissions
import text.StringUtils

class QuoteInfoPermissionView(
        private val view: View,
        record: Record
) {

    private val recyclerView: RecyclerView = view.findViewById(R.id.rvQuoteInfoAndPermission)
    private val barHolder: ViewGroup = view.findViewById(R.id.quote_info_and_permission_bar_holder)

    /**
     * The grid has four columns and is used for four or more items. The horizontal list below is
     * used for fewer.
     */
    private val gridLayoutManager: GridLayoutManager = GridLayoutManager(view.context, 4, RecyclerView.VERTICAL, false)
    private val linearLayoutManager: LinearLayoutManager = LinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
    private val adapter = QuoteInfoPermissionBarAdapter()

    init {
        // The listener captures the record passed to the constructor, so the dialog opens for that
        // record even after refresh is given a different one.
        barHolder.setOnClickListener {
            showPermissionDialog(record, it)
        }
        recyclerView.adapter = adapter
        // With no animator, a newly submitted list replaces the old items without per-item change
        // animations.
        recyclerView.itemAnimator = null
        recyclerView.layoutManager = gridLayoutManager
    }

    fun refresh(record: Record) {
        // The rebuild changes the RecyclerView's layout manager and list, so it is dispatched
        // through BaseUIUtil.runOnUiThreadOrPlatform instead of being run inline.
        BaseUIUtil.runOnUiThreadOrPlatform {
            buildItems(record, this)
        }
    }

    companion object {
        @JvmField val defaultFlags = IntFlags(MarketDataField.FIELD_472, MarketDataField.FIELD_476)

        private fun showPermissionDialog(record: Record, view: View) {
            val activity = NavigationHub.getCurrentActivity()
            if (activity != null && activity is FragmentActivity) {
                val fm: FragmentManager = activity.supportFragmentManager
                // Looking up the fixed tag stops a second sheet from being added while one is
                // already in the fragment manager. If there is no current activity, or it is not a
                // FragmentActivity, the tap does nothing.
                val existingDialog: Fragment? = fm.findFragmentByTag("QuoteInfoPermissionBottomSheetDialogFragment")
                if (existingDialog == null) {
                    val dialog = QuoteInfoPermissionBottomSheetDialogFragment.newInstance(record)
                    dialog.show(fm, "QuoteInfoPermissionBottomSheetDialogFragment")
                }
            }
        }

        private fun buildItems(record: Record, quoteInfoView: QuoteInfoPermissionView) {
            val items: MutableList<QuoteInfoPermissionBarItem> = mutableListOf()
            // Returns an item only when the exchange is non-null, non-empty and has a drawable in
            // IconResolver. The item carries the exchange name, not the drawable.
            val exchangeToBarItem: (String?) -> QuoteInfoPermissionBarItem? = { exchange: String? ->
                exchange?.let {
                    if (StringUtils.notEmpty(exchange)) {
                        val iconResId: Drawable? = IconResolver.getDrawable(quoteInfoView.recyclerView.context, exchange)
                        if (iconResId != null) {
                            QuoteInfoPermissionBarItem("exchange_location_icon", null, exchange)
                        } else null
                    } else null
                }
            }
            val listingExchange = record.listingExchange()
            // The order of items is fixed: the exchange first, then the not-tradable warning, then
            // the permissions.
            exchangeToBarItem.invoke(listingExchange)?.let { items.add(it) }

            if (TradingPermissionUtils.isNotTradable(record)) {
                QuoteInfoPermissionBarItem(
                        "non_tradeable_warning_icon",
                        R.drawable.ic_not_tradable,
                        null
                ).let { items.add(it) }
            }

            record.quoteInfoPermissions()?.let {
                // Each permission name is looked up in the QuoteInfoPermissions singleton. A name
                // is kept only if its row exists, is not hidden from the bar and has an icon, and
                // the resulting item uses the name as its id.
                it.map { name ->
                    val row = QuoteInfoPermissions.getInstance().getRow(name)
                    if (row != null && !row.isHiddenFromBar() && row.getIcon(quoteInfoView.recyclerView.context) != null) {
                        QuoteInfoPermissionBarItem(name, null, row.getIconName(quoteInfoView.view.context))
                    } else null
                }.filterNotNull().let { items.addAll(it) }
            }
            // This fallback means the bar always shows at least one icon.
            if (items.isEmpty()) {
                QuoteInfoPermissionBarItem("info_icon", R.drawable.info_vec, null).let { items.add(it) }
            }
            // For example, 3 items use the horizontal list, while 6 items use the grid and wrap
            // into rows of 4 and 2.
            quoteInfoView.recyclerView.layoutManager = if (items.size < 4) quoteInfoView.linearLayoutManager else quoteInfoView.gridLayoutManager
            // The whole list is replaced on every refresh; there is no incremental add or remove.
            quoteInfoView.adapter.submitList(items)
        }
    }

}
