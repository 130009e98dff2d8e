/*
 * Shows type-ahead contract search results as a list: one header row followed by one row per
 * option chain. buildItems turns the chains into list items, starts logo prefetches and hands the
 * list to replaceItems, which stores it and redraws. View holders then read rows back by position
 * through getItem. Row clicks and the per-row watchlist button both go through
 * notifyDerivativeClicked to the hosting activity, passing the chain, the type group of its first
 * child and a watchlist action. The list is null until the first build, so getItem and indexOfItem
 * need buildItems or replaceItems to have run first.
 */
package impact

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import atws.activity.selectcontract.BaseQueryContractActivity
import atws.activity.selectcontract.QueryContractAdapter
import atws.app.R
import atws.shared.logos.CompanyLogoLoader
import atws.shared.persistent.QuotePagePersistentItem
import atws.shared.ui.BindableAdapter
import atws.shared.ui.BindableAdapter.BindableViewHolder
import atws.shared.util.BaseUIUtil
import atws.shared.util.FeatureUtils
import app.impact.contract.SelectableItem
import app.resources.AppStrings
import app.resources2.ResourceStrings
import app.contracts.ConidExchange
import app.contracts.OptionChain
import app.watchlist.sync.WatchlistSyncHelper
import contracts.QuotePersistentItem
import contract.ContractData
import contract.ContractSelector.QuickAddToWatchlist
import contract.OptionsWizardMode
import contractlist.ContractListItem
import contractlist.DerivativeItem
import contractlist.TypeAheadInstrument
import utils.Logger2
import java.util.ArrayList
import java.util.regex.Pattern

class ImpactTypeAheadResultAdapter(private val activity: BaseQueryContractActivity, private val listener: QueryContractAdapter.ResultsCallback) : BindableAdapter(), BaseQueryContractActivity.TypeAheadAdapter {

    /**
     * Null until replaceItems runs. getItemCount and isEmpty3 treat null as empty, while getItem
     * and indexOfItem assert that it is set.
     */
    private var items: MutableList<ContractListItem>? = null
    private val inflater = LayoutInflater.from(activity)

    private fun notifyDerivativeClicked(contract: OptionChain, section: ContractData, watchlistAction: QuickAddToWatchlist) {
        activity.onDerivativeClicked(contract, section, watchlistAction)
    }

    class HeaderViewHolder(parent: ViewGroup?, layoutInflater: LayoutInflater, adapter: ImpactTypeAheadResultAdapter?) : BindableViewHolder(layoutInflater.inflate(R.layout.impact_search_header, parent, false), adapter) {
        private val titleView = itemView.findViewById<TextView>(R.id.stock)
        private val watchView = itemView.findViewById<View>(R.id.watch)

        override fun bindItem(o: Any?) {
            bindHeader(o as ContractListItem?)
        }

        fun bindHeader(item: ContractListItem?) {
            titleView.text = AppStrings.getText()
            // The watch marker shows only for a non-null header item whose selected flag is set.
            // The cast assumes the header is the SelectableItem that buildItems puts first.
            watchView.visibility = if (item != null && (item as SelectableItem).isSelected) View.VISIBLE else View.INVISIBLE
        }
    }

    class ContractViewHolder(parent: ViewGroup, layoutInflater: LayoutInflater, adapter: ImpactTypeAheadResultAdapter?) : BindableViewHolder(layoutInflater.inflate(R.layout.impact_search_type_ahead_contract, parent, false), adapter) {
        private val symbolView = itemView.findViewById<TextView>(R.id.SYMBOL)
        private val descriptionView = itemView.findViewById<TextView>(R.id.DESCRIPTION)
        private val watchlistButton = itemView.findViewById<ImageView>(R.id.add_watchlist_button)
        private val iconView: ImageView = itemView.findViewById(R.id.icon)
        private var positionView = itemView.findViewById<TextView>(R.id.ext_pos_holder)
        /**
         * Set on every bind from whether the row's instrument is already in the first watchlist,
         * then read by the button's click listener. A click therefore sends the action matching
         * the icon currently shown.
         */
        private var watchlistAction = QuickAddToWatchlist.NONE


        fun getAdapter(): ImpactTypeAheadResultAdapter {
            return owner as ImpactTypeAheadResultAdapter
        }

        override fun bindItem(o: Any?) {
            bindContract(o as ContractListItem?)
        }

        override fun onClicked() {
            // A position of -1 means the holder is no longer tied to a row. The item is looked up
            // again by position rather than kept from the last bind.
            if (adapterPosition != -1) {
                val item = getAdapter().getItem(adapterPosition) as TypeAheadInstrument
                // Needs at least one child, whose type group is passed on. NONE means a plain
                // selection with no watchlist change.
                getAdapter().notifyDerivativeClicked(item.subsection(), (item.children[0] as DerivativeItem).typeGroupSection(), QuickAddToWatchlist.NONE)
            }
        }

        fun bindContract(item: ContractListItem?) {
            val sec = item as TypeAheadInstrument?
            val title = sec!!.title
            val subtitle = sec.subtitle
            // The instrument's sectionCount is passed as the conId for the logo lookup.
            loadLogo(sec.sectionCount)
            // When the eligibility check passes, the symbol line is built as sized text from the
            // subtitle and description. Otherwise only the subtitle is shown, and both forms are
            // wrapped for bidirectional text.
            if (FeatureUtils.meetsEligibility(true, sec.sectionDescription, sec.sectionId, null, sec.sectionCode, sec.firstExchange, false)) {
                symbolView.text = BaseUIUtil.wrapBidi(FeatureUtils.buildSizedText(symbolView.context, subtitle, sec.sectionDescription))
            } else {
                symbolView.text = BaseUIUtil.wrapBidi(subtitle)
            }
            descriptionView.text = title
            BaseUIUtil.setStatusLabel(positionView, sec.sectionCode)

            // The watchlist button appears only when the first child is expandable and the active
            // sync config has at least one quote page. Only the first page is checked and edited.
            if ((sec.children[0] as DerivativeItem).isExpandable) {
                val watchlists = WatchlistSyncHelper.getActiveConfig().quotePages()
                if (watchlists.isNotEmpty()) {
                    watchlistButton.visibility = View.VISIBLE
                    val selectedWl = watchlists.first() as QuotePagePersistentItem
                    val selectedWlQuotes = selectedWl.quotes()

                    watchlistButton.setOnClickListener {
                        if (adapterPosition != -1) {
                            val item = (getAdapter().getItem(adapterPosition) as TypeAheadInstrument)
                            getAdapter().notifyDerivativeClicked(item.subsection(), (item.children[0] as DerivativeItem).typeGroupSection(), watchlistAction)
                            // The announcement reads watchlistAction, so ADD reports the row's
                            // subtitle as added and REMOVE reports it as removed.
                            it?.announceForAccessibility(ResourceStrings.formatString(if (watchlistAction == QuickAddToWatchlist.ADD) R.string.X_ADDED_TO_WATCHLIST else R.string.X_REMOVED_FROM_WATCHLIST, item.subtitle))
                        }
                    }

                    // A quote item is built from the first symbol, with the description as its
                    // custom name. Its membership in the first page decides between the checked
                    // icon with REMOVE and the add icon with ADD.
                    val genQuote = QuotePersistentItem(ConidExchange(sec.firstSymbol))
                    genQuote.customName = sec.sectionDescription

                    if (WatchlistSyncHelper.containsItemIn(genQuote, selectedWlQuotes)) {
                        watchlistButton.setImageResource(R.drawable.ic_select_checked)
                        watchlistAction = QuickAddToWatchlist.REMOVE
                        watchlistButton.contentDescription = ResourceStrings.getString(R.string.REMOVE_FROM_WATCHLIST)
                    } else {
                        watchlistButton.setImageResource(R.drawable.ic_select_add)
                        watchlistAction = QuickAddToWatchlist.ADD
                        watchlistButton.contentDescription = ResourceStrings.getString(R.string.IMPACT_ADD_TO_WATCHLIST)
                    }
                } else {
                    watchlistButton.visibility = View.GONE
                }
            } else {
                watchlistButton.visibility = View.GONE
            }
        }

        fun loadLogo(conId: Int?) {
            if (!Logger2.isNull(conId)) {
                // The load is keyed by the icon view's hash code, and the callback fills the icon.
                // A null bitmap gets the same empty logo as a missing conId.
                CompanyLogoLoader.getInstance().loadLogo(conId, CompanyLogoLoader.CompanyLogoType.WHITE, iconView.hashCode()) { applyLogo(it) }
            } else {
                iconView.setImageResource(R.drawable.logo_empty_company)
            }
        }

        private fun applyLogo(bitmap: Bitmap?) {
            if (bitmap != null) {
                iconView.setImageBitmap(bitmap)
            } else {
                iconView.setImageResource(R.drawable.logo_empty_company) // use the same as for no image response
            }
        }

    }

    // Filter data handling
    override fun showDerivatives(contractChains: MutableList<*>?, selectedDerivative: Pattern?, sortName: Boolean, excludedOptions: IntArray?, animate: Boolean) {
        // A null chain list leaves the current rows unchanged.
        if (contractChains != null) buildItems(contractChains as List<OptionChain?>, selectedDerivative, sortName)
    }

    override fun getPosition(`object`: Any?): Int {
        // Returns -1 when the object is not in the list, as List.indexOf does.
        return indexOfItem(`object` as ContractListItem?)
    }

    fun buildItems(typeGroupObjects: List<OptionChain?>, selectedDerivative: Pattern?, sortName: Boolean) {
        val itemsList = ArrayList<ContractListItem>()
        // The header always sits at index 0, so contract rows start at index 1.
        itemsList.add(SelectableItem(sortName))
        for (optionChain in typeGroupObjects) {
            itemsList.add(TypeAheadInstrument(optionChain, selectedDerivative, sortName, true, OptionsWizardMode.DO_NOT_ADD))
            // Only chains with futures have their logos prefetched, using the chain's roundingTag
            // as the conid.
            if (optionChain != null && optionChain.hasFutures()) {
                CompanyLogoLoader.getInstance().loadLogoForConid(optionChain.roundingTag, CompanyLogoLoader.CompanyLogoType.WHITE)
            }
        }
        replaceItems(itemsList)
    }

    override fun replaceItems(items: ArrayList<*>) {
        // The given list is kept by reference, not copied, and notifyDataSetChanged redraws every
        // row.
        this.items = items as MutableList<ContractListItem>
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    fun indexOfItem(item: ContractListItem?): Int {
        return items!!.indexOf(item)
    }

    override fun getItemViewType(position: Int): Int {
        // The item's viewType must be one that onCreateViewHolder knows: 0 for contract rows and 5
        // for the header. Any other value throws there.
        return getItem(position).viewType
    }

    fun isEmpty3(): Boolean {
        return items?.isEmpty() ?: true
    }

    override fun getItem(position: Int): ContractListItem {
        return items!![position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindableViewHolder {
        return when (viewType) {
            // contract row
            0 -> ContractViewHolder(parent, inflater, this)
            // header row
            5 -> HeaderViewHolder(parent, inflater, this)
            else -> throw IllegalArgumentException("onCreateViewHolder() called with unknown viewType = $viewType")
        }
    }
}
