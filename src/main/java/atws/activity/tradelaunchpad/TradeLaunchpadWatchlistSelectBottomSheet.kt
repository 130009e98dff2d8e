/*
 * Bottom sheet that lists the locally stored watchlist pages and highlights the current one.
 * Tapping a row stores that page's display name as the selected watchlist in user storage. It then
 * posts a fragment result under REQUEST_ID carrying the name under WATCHLIST_NAME, and dismisses
 * the sheet. When storage holds no selection, the first watchlist is highlighted; when there are
 * no watchlists, no adapter is set and the list stays empty.
 */
package atws.activity.tradelaunchpad

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.shared.activity.quotes.QuotePageType
import atws.shared.fenlemex.WatchlistToCcpStorageMgr
import atws.shared.persistent.UserPersistentStorage
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import fenlemex.CloudQuote
import text.StringUtils
import utils.inflate

class TradeLaunchpadWatchlistSelectBottomSheet : TwsBottomSheetDialogFragment() {

    companion object {
        const val REQUEST_ID = "WATCHLIST_SELECT"
        /**
         * Bundle key for the chosen display name in the posted result.
         */
        const val WATCHLIST_NAME = "WATCHLIST_NAME"
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return checkNotNull(inflater.inflate(R.layout.tws_trade_launchpad_watchlist_select_bottom_sheet, container, false))
            .also { init(it) }
    }

    private fun init(view: View) {
        val recycler = view.findViewById<RecyclerView>(R.id.recycler)

        val watchlists = WatchlistToCcpStorageMgr.getPagesFromLocalStorage(QuotePageType.WATCHLIST)
        val userPersistentStorage = UserPersistentStorage.getInstance()
        val currentlySelectedWatchlist = userPersistentStorage?.getSelectedWatchlist()
        // Skipping the adapter for an empty list also keeps watchlists[0] below from failing.
        if (watchlists.size > 0) {
            // A missing storage instance or stored selection falls back to the first page's
            // display name.
            recycler.adapter = WatchlistAdapter(watchlists, currentlySelectedWatchlist ?: watchlists[0].displayName)
        }
    }

    inner class WatchlistViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Both colours are resolved once per holder and reused on every bind.
         */
        val selectedColor = BaseUIUtil.getLinkColorFor(itemView)
        val normalColor = BaseUIUtil.resolveColor(itemView.context, R.attr.primary_text)
        val label : TextView = itemView.findViewById(R.id.text)

        fun bindWatchlist(watchlistData: CloudQuote, isSelected: Boolean) {
            // Shows name, while selection is compared and stored through the display name.
            label.text = watchlistData.name
            label.setTextColor(if (isSelected) selectedColor else normalColor)

            itemView.setOnClickListener {
                val selectedWlName = watchlistData.getDisplayName()
                // Storage is written before the result is posted, so anything the listener reads
                // back from storage already holds the new name.
                UserPersistentStorage.getInstance()?.setSelectedWatchlist(selectedWlName)
                // When the sheet is shown by the quotes fragment, this is that fragment's
                // childFragmentManager, where its listener for REQUEST_ID is registered.
                parentFragmentManager.setFragmentResult(
                    REQUEST_ID,
                    bundleOf(
                        WATCHLIST_NAME to selectedWlName
                    )
                )
                this@TradeLaunchpadWatchlistSelectBottomSheet.dismiss()
            }
        }
    }

    inner class WatchlistAdapter(val watchlists : List<CloudQuote>, val selectedPage: String): RecyclerView.Adapter<WatchlistViewHolder>() {
        override fun getItemCount(): Int {
            return watchlists.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WatchlistViewHolder {
            return WatchlistViewHolder(parent.inflate(R.layout.tws_trade_launchpad_watchlist_item))
        }

        override fun onBindViewHolder(holder: WatchlistViewHolder, position: Int) {
            val watchlist = watchlists[position]
            // selectedPage is fixed when the adapter is created; the sheet dismisses on a tap, so
            // the highlight never needs rebinding.
            holder.bindWatchlist(watchlist, StringUtils.equals(watchlist.displayName, selectedPage))
        }

    }
}
