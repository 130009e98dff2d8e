/*
 * Hosts the contract search screen's industry filter and its results. It lists industries in a
 * RecyclerView and hands the subscription a request for each industry selected. With nothing
 * selected it shows recent or popular companies instead. Results arrive through
 * displayContractListFragment, which swaps a child ImpactQuotesPredefinedFragment into the frame.
 * Swap settings come from fragment arguments that createArguments copies and onCreateGuarded reads
 * before super runs. A non-zero swap conid adds and preselects a "similar to" industry, and a
 * non-empty fund family conidex turns the header into a swap description.
 */
package atws.impact.search.scanner

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.selectcontract.BaseQueryContractActivity
import atws.activity.selectcontract.BaseQuoteListContainerFragment
import atws.app.R
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import atws.impact.search.ImpactSearchDisclaimerBottomSheetDialog
import atws.impact.search.ImpactSearchSubscription
import atws.impact.search.IndustriesAdapter
import atws.impact.search.TopImpactCompaniesSwapRequest
import atws.shared.app.Analytics
import atws.shared.util.BaseUIUtil
import app.contract.select.ContractSelectedParcelable
import app.resources2.ResourceStrings
import contracts.QuotePersistentItem
import control.AllowedFeatures
import control.Record
import text.StringUtils
import utils.Logger2

class ImpactQuoteListContainerFragment : BaseQuoteListContainerFragment() {

    /**
     * Set only from the arguments in onCreateGuarded, where its own false value is the default
     * when the key is absent; when false, loadContracts hides the industries header.
     */
    private var m_allowIndustryFilter: Boolean = false
    private var m_industryRecyclerView: RecyclerView? = null
    private var m_industriesFooterHolder: View? = null
    private var m_industriesFooter: TextView? = null
    private var m_industryAdapter: IndustriesAdapter? = null

    private var m_isSwapContractSearch: Boolean = false
    /**
     * Nullable, but args.getBoolean returns false for a missing key, so it only stays null when
     * there are no arguments; it is only tested with == true.
     */
    private var m_isUsNativeFundSwap: Boolean? = null
    /**
     * Zero means no swap source contract, which is also what getInt returns for a missing key;
     * every swap-specific branch tests it against 0.
     */
    private var m_swapConid: Int = 0
    private var m_swapSymbol: String? = null
    /**
     * When non-empty, loadContracts replaces the industry header with a swap description
     * containing m_swapSymbol and shows the "enter search criteria" message.
     */
    private var m_fundFamilyConidex: String? = null

    override fun allowIndustryFilter(): Boolean {
        return m_allowIndustryFilter
    }

    override fun industriesError() {
        Logger2.err("QuoteListContainerFragment - Could not load industries.")
        // The snackbar is posted through runOnUiThread, so this callback can be invoked from any
        // thread.
        runOnUiThread { makeSnackbar(ResourceStrings.getString(R.string.IMPACT_COULD_NOT_LOAD_INDUSTRIES)) }
    }

    override fun industriesReceived(
        industries: ArrayList<IndustriesAdapter.Industry>,
        id: String?
    ) {
        runOnUiThread {
            // In a swap search a synthetic "similar to <symbol>" industry, keyed by
            // TopImpactCompaniesSwapRequest.buildKey(m_swapConid), is put at index 0 of the
            // incoming list.
            if (m_swapConid != 0) {
                val industryForSimilar: IndustriesAdapter.Industry = IndustriesAdapter.Industry(
                    TopImpactCompaniesSwapRequest.buildKey(m_swapConid),
                    ResourceStrings.getString(R.string.IMPACT_SIMILAR_TO) + " " + m_swapSymbol,
                    "ind_similar"
                )
                // The contains check uses the Industry's equals, so an equal entry already in the
                // list is not inserted a second time.
                if (!industries.contains<IndustriesAdapter.Industry>(industryForSimilar)) {
                    industries.add(0, industryForSimilar)
                }
            }
            m_industryAdapter?.setIndustries(industries)
            m_industryRecyclerView?.setVisibility(View.VISIBLE)

            (subscription as ImpactSearchSubscription).also { search ->
                if (id != null) {
                    // A known id restores that selection; otherwise a swap search selects the
                    // "similar to" entry, and a plain search leaves the selection untouched.
                    m_industryAdapter?.selectIndustry(id)
                } else if (m_swapConid != 0) {
                    // Select the "similar to" entry and load companies for it
                    m_industryAdapter?.selectIndustry(TopImpactCompaniesSwapRequest.buildKey(m_swapConid))
                    // showLoading gets a new Industry built with the same key and name as the
                    // inserted entry, so the footer text matches the selected item.
                    showLoading(
                        IndustriesAdapter.Industry(
                            TopImpactCompaniesSwapRequest.buildKey(m_swapConid),
                            ResourceStrings.getString(R.string.IMPACT_SIMILAR_TO) + " " + m_swapSymbol,
                            "ind_similar"
                        )
                    )
                    search.loadTopCompanies(
                        requireContext(),
                        TopImpactCompaniesSwapRequest.buildKey(m_swapConid)
                    )
                }
                // Scrolls the first selected position into view, offset 35 dp from the start, so
                // the chosen chip is not flush with the edge.
                m_industryAdapter?.getSelectedKeyArray()?.also {
                    if (it.isNotEmpty()) {
                        (m_industryRecyclerView?.getLayoutManager() as LinearLayoutManager).scrollToPositionWithOffset(
                            it[0],
                            BaseUIUtil.dipToPx(35)
                        )
                    }
                }
            }

        }
    }

    /**
     * Picks the layout id handed to the predefined list as "atws.layout_id"; branches are tried in
     * order, so a derivative sec type argument wins over swap mode, and swap mode wins over
     * returnOnExit. Example: returnOnExit true, recentlySearched false, not global trader gives
     * "IMPACT_SEARCH_CONTRACTS_INDUSTRY_NO_ADD".
     */
    fun layoutId(recentlySearched: Boolean): String {
        return when {
            // Only the key's presence is tested, which is why createArguments copies it only when
            // the parent has it.
            arguments?.containsKey("atws.selectcontract.required_derivative_sec_type") == true -> {
                "IMPACT_SEARCH_CONTRACTS_RECENT_OPTIONS"
            }
            m_isSwapContractSearch -> {
                if (AllowedFeatures.isGlobalTrader) {
                    "GLOBAL_SEARCH_CONTRACTS_FOR_SWAP"
                } else {
                    "IMPACT_SEARCH_CONTRACTS_FOR_SWAP"
                }
            }
            (activity as BaseQueryContractActivity).returnOnExit -> {
                if (recentlySearched) {
                    if (AllowedFeatures.isGlobalTrader) {
                        "GLOBAL_SEARCH_CONTRACTS_RECENT_NO_ADD"
                    } else {
                        "IMPACT_SEARCH_CONTRACTS_RECENT_NO_ADD"
                    }
                } else {
                    if (AllowedFeatures.isGlobalTrader) {
                        "GLOBAL_SEARCH_CONTRACTS_INDUSTRY_NO_ADD"
                    } else {
                        "IMPACT_SEARCH_CONTRACTS_INDUSTRY_NO_ADD"
                    }
                }
            }
            else -> {
                if (recentlySearched) {
                    if (AllowedFeatures.isGlobalTrader) {
                        "GLOBAL_SEARCH_CONTRACTS_RECENT"
                    } else {
                        "IMPACT_SEARCH_CONTRACTS_RECENT"
                    }
                } else {
                    if (AllowedFeatures.isGlobalTrader) {
                        "GLOBAL_SEARCH_CONTRACTS_INDUSTRY"
                    } else {
                        "IMPACT_SEARCH_CONTRACTS_INDUSTRY"
                    }
                }
            }
        }
    }

    override fun layoutRes(): Int {
        return R.layout.impact_quote_list_container_fragment
    }

    /**
     * Runs in order: header text, optional swap-description override, view lookups, adapter and
     * selection listener, footer click, then the initial state from the subscription's saved
     * query.
     */
    override fun loadContracts(view: View) {
        val industries_header = view.findViewById<TextView>(R.id.industries_header)
        if (!m_allowIndustryFilter) {
            industries_header.visibility = View.GONE
        } else {
            industries_header.setText(
                if (AllowedFeatures.isGlobalTrader) {
                    R.string.GLOBAL_TOP_SCORES_BY_INDUSTRY
                } else {
                    R.string.IMPACT_TOP_SCORES_BY_INDUSTRY
                }
            )
        }

        // This runs after the filter check, so a fund family conidex makes the header visible even
        // when the industry filter is off.
        if (StringUtils.isNotEmpty(m_fundFamilyConidex)) {
            industries_header.text =
                BaseUIUtil.getFormattedText(
                    if (m_isUsNativeFundSwap == true) R.string.IMPACT_SWAP_ORDER_DESCRIPTION_FUND else R.string.IMPACT_SWAP_ORDER_DESCRIPTION_ORIGIN_SELECTED_NON_US_FUND,
                    m_swapSymbol,
                    this
                )
            industries_header.movementMethod = LinkMovementMethod.getInstance()
            industries_header.visibility = View.VISIBLE
            m_noResultsText.visibility = View.INVISIBLE
            m_noResultsMessage.visibility = View.VISIBLE
            m_noResultsMessage.setText(R.string.HSBC_PLEASE_ENTER_SEARCH_CRITERIA)
            m_listLoading.visibility = View.INVISIBLE
            m_recentHeader.visibility = View.INVISIBLE
        }

        // The industry list starts hidden and becomes visible only in industriesReceived.
        m_industryRecyclerView = view.findViewById<RecyclerView>(R.id.industry_list)
        m_industriesFooterHolder = view.findViewById(R.id.industries_footer_holder)
        m_industriesFooter = view.findViewById(R.id.industries_footer)
        m_industryRecyclerView?.setVisibility(View.GONE)
        val context = view.getContext()
        // In a swap search (non-zero swap conid) one industry always stays selected.
        m_industryAdapter = IndustriesAdapter(context, if (m_swapConid != 0) 1 else 0).also { adapter ->
            m_industryRecyclerView?.setAdapter(adapter)
            // Every selection change first removes the current contract list, so results from the
            // previous industry never stay on screen while the next load runs.
            adapter.setSelectionListener { widget, _, _ ->
                val item = (widget as IndustriesAdapter).selectedItem as IndustriesAdapter.Industry?
                val search = subscription as ImpactSearchSubscription
                removeContractListFragment()

                // Deselecting shows cached recents when there are any, with the query cleared so
                // displayContractListFragment passes no industry code; otherwise it shows the
                // popular header and requests popular companies.
                if (item == null) {
                    if (search.loadCachedRecords().isNotEmpty()) {
                        showRecents()
                        search.setQuery(null)
                        displayContractListFragment(search.getPopularCompanies(), true)
                    } else {
                        showPopular()
                        search.loadPopularCompanies()
                    }
                } else {
                    // The footer disclaimer is set before loadTopCompanies is called for the
                    // selected industry's id.
                    showLoading(item)
                    search.loadTopCompanies(
                        requireContext(),
                        item.id
                    )
                }
            }
        }

        // The footer opens a disclaimer for the selected industry; a click before industries have
        // loaded finds no selection and is only logged and reported to Analytics.
        m_industriesFooterHolder?.setOnClickListener {
            val industry: IndustriesAdapter.Industry? =
                if (m_industryAdapter != null) m_industryAdapter!!.getSelectedItem() as IndustriesAdapter.Industry? else null
            if (industry != null) {
                showDisclaimerBottomSheet(industry)
            } else {
                val ex = "At Search screen IndustriesFooter is clicked before any Industry is selected (Industries data didn't arrived yet.)."
                Logger2.err(ex)
                Analytics.e(Analytics.Event.EXCEPTION, NullPointerException(), ex)
            }
        }

        (getOrCreateSubscription() as ImpactSearchSubscription).also { search ->
            if (search.getQuery() != null) {
                m_industryAdapter?.selectIndustry(search.getQuery())
                (m_industryAdapter?.selectedItem as IndustriesAdapter.Industry?)?.also { industry ->
                    showLoading(industry)
                    search.loadTopCompanies(context, industry.id)
                } ?: (m_industryRecyclerView?.getLayoutManager() as LinearLayoutManager).scrollToPosition(
                    0
                )
            } else if (m_swapConid == 0) {
                if (search.loadCachedRecords().isNotEmpty()) {
                    m_industryAdapter?.deselectAll()
                    showRecents()
                    (m_industryRecyclerView?.getLayoutManager() as LinearLayoutManager).scrollToPosition(
                        0
                    )
                    displayContractListFragment(search.getPopularCompanies(), true)
                } else {
                    // A derivative search with no cached recents hides the app bar and requests
                    // nothing.
                    if (arguments?.containsKey("atws.selectcontract.required_derivative_sec_type") == true) {
                        view.findViewById<View>(R.id.appBarLayout).visibility =
                            View.GONE
                    } else {
                        m_industryAdapter?.deselectAll()
                        showPopular()
                        search.loadPopularCompanies()
                    }
                }
            }
        }
    }

    /**
     * Builds the disclaimer dialog arguments: title is the industry name, and the text is picked
     * by whether the id carries the swap request prefix and by global trader mode.
     */
    private fun showDisclaimerBottomSheet(industry: IndustriesAdapter.Industry) {
        val args = Bundle().apply {
            putString("atws.activity.title", industry.name)
            var text = if (industry.id.contains(TopImpactCompaniesSwapRequest.getPrefix())) {
                if (AllowedFeatures.isGlobalTrader) {
                    ResourceStrings.getString(R.string.GLOBAL_DISCLAIMER_TEXT_SIMILAR_)
                } else {
                    ResourceStrings.getString(R.string.IMPACT_DISCLAIMER_TEXT_SIMILAR)
                }
            } else {
                if (AllowedFeatures.isGlobalTrader) {
                    ResourceStrings.getString(R.string.GLOBAL_DISCLAIMER_TEXT_INDUSTRY_)
                } else {
                    ResourceStrings.getString(R.string.IMPACT_DISCLAIMER_TEXT_INDUSTRY)
                }
            }
            // Placeholders are filled by plain replacement, %1$s with the industry name and %2$s
            // with the swap symbol, or an empty string when there is no symbol.
            if (text.contains("%1\$s", true)) {
                text = text.replace("%1\$s", industry.name)
            }
            if (text.contains("%2\$s", true)) {
                text = text.replace("%2\$s", m_swapSymbol ?: "")
            }
            putString("atws.activity.text", text)
        }
        ImpactSearchDisclaimerBottomSheetDialog().also { dialog ->
            dialog.arguments = args
            dialog.show(parentFragmentManager, "DISCLAIMER")
        }
    }

    /**
     * Paging requests go to the subscription with the caller's listener; nothing is requested if
     * the subscription is not an ImpactSearchSubscription.
     */
    override fun loadMore(id: String?, listener: ImpactQuotesPredefinedFragment.PredefinedListener) {
        (subscription as? ImpactSearchSubscription)?.let { search ->
            search.requestTopCompanies(
                requireContext(), id, listener
            )
        }
    }

    /**
     * When all quotes are invalidated, the list is cleared, the popular header and loading
     * indicator are shown, and the subscription reloads.
     */
    override fun onAllQuotesInvalidated() {
        removeContractListFragment()
        showPopular()
        (subscription as? ImpactSearchSubscription)?.reload()
    }

    /**
     * Fields are filled before super.onCreateGuarded runs, so anything the superclass triggers
     * during creation sees the argument values rather than the defaults.
     */
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        arguments?.also { args ->
            m_allowIndustryFilter = args.getBoolean(
                "atws.impact.search.scanner.industry_filter",
                m_allowIndustryFilter
            )
            m_isSwapContractSearch = args.getBoolean(
                "atws.form.selectcontract.swap_contract_search",
                false
            )
            // getBoolean without a default yields false when the key is missing.
            m_isUsNativeFundSwap =
                args.getBoolean("atws.mfund.exchange.isusnativefundswap")
            m_swapConid = args.getInt("atws.form.selectcontract.swap_conid")
            m_swapSymbol = args.getString("atws.form.selectcontract.swap_symbol")
            m_fundFamilyConidex = args.getString("atws.form.selectcontract.fund_family_conidex")
        }
        super.onCreateGuarded(savedInstanceState)
    }


    /**
     * Clears the adapter selection once the view is gone.
     */
    override fun onDestroyViewGuarded() {
        super.onDestroyViewGuarded()
        m_industryAdapter?.deselectAll()
    }

    /**
     * Does nothing if the host is not a BaseQueryContractActivity or is finishing; otherwise it
     * hides loading and no-results views and installs a fresh list fragment.
     */
    override fun displayContractListFragment(
        items: List<Record>,
        recentlySearched: Boolean
    ) {
        (activity as? BaseQueryContractActivity)?.also { activity ->
            if (!activity.isFinishing()) {
                m_listLoading.visibility = View.GONE
                m_noResults.visibility = View.GONE

                val fragment = ImpactQuotesPredefinedFragment()
                val p_bundle = Bundle()

                // One ContractSelectedParcelable per record, in the same order; each
                // QuotePersistentItem is created from the record's conidEx and then updated from
                // the record's fields.
                p_bundle.putParcelableArray("atws.quotes.contracts", arrayOfNulls<ContractSelectedParcelable>(items.size).also { parcelables ->
                    items.indices.forEach { i ->
                        val record = items[i]
                        parcelables[i] =
                            ContractSelectedParcelable(
                                QuotePersistentItem(
                                    record?.conidEx()
                                ).also { q -> q.updateFrom(record) }
                            )
                    }
                })
                p_bundle.putString("atws.quotes.pageName", "")

                p_bundle.putString("atws.layout_id", layoutId(recentlySearched))
                p_bundle.putBoolean(
                    "atws.selectcontract.redirect",
                    activity.returnOnExit || activity.hasRedirect()
                )
                // Logos show in swap searches and for industry or popular results. Example:
                // recents in a normal search give false || !true = false.
                p_bundle.putBoolean(
                    "atws.show_logos",
                    m_isSwapContractSearch || !recentlySearched
                )
                // Passes the subscription's current query, which is null after a deselect with
                // cached recents.
                p_bundle.putString(
                    "impact.search.industry_code",
                    (subscription as ImpactSearchSubscription).getQuery()
                )

                fragment.setArguments(p_bundle)
                fragment.setOnImpactQuotesPredefinedFragmentListener(this@ImpactQuoteListContainerFragment)

                childFragmentManager.beginTransaction().also { transaction ->
                    transaction.replace(
                        R.id.contract_list_fragment_frame,
                        fragment
                    )
                    // commitNow applies the replacement synchronously, so the frame holds the new
                    // list when this method returns.
                    transaction.commitNow()
                }
            }
        }
    }

    /**
     * Shows the footer and sets its disclaimer before delegating to super.showLoading.
     */
    override fun showLoading(disclaimerData: IndustriesAdapter.Industry) {
        m_industriesFooterHolder?.setVisibility(View.VISIBLE)

        // Any "similar to" key gets the similar-companies disclaimer, or the global one in global
        // trader mode.
        if (disclaimerData.id.contains(TopImpactCompaniesSwapRequest.getPrefix())) {
            if (AllowedFeatures.isGlobalTrader) {
                m_industriesFooter?.setText(R.string.GLOBAL_SEARCH_DISCLAIMER)
            } else {
                m_industriesFooter?.setText(R.string.IMPACT_SIMILAR_DISCLAIMER)
            }
        } else {
            if (AllowedFeatures.isGlobalTrader) {
                m_industriesFooter?.setText(R.string.GLOBAL_SEARCH_DISCLAIMER)
            } else {
                // In a swap search with a known symbol, the ticker variant is formatted with the
                // symbol instead of the industry name.
                val format = if (m_swapConid != 0 && m_swapSymbol != null) {
                    ResourceStrings.getString(R.string.IMPACT_INDUSTRY_DISCLAIMER_TICKER)
                } else {
                    ResourceStrings.getString(R.string.IMPACT_INDUSTRY_DISCLAIMER)
                }
                val name = if (m_swapConid != 0 && m_swapSymbol != null)  m_swapSymbol else disclaimerData.name
                val text = String.format(
                    format,
                    name
                )
                val ss = SpannableString(text)

                // The first case-sensitive occurrence of the name in the formatted text is bolded.
                // Example: text "Top in Energy" with name "Energy" gives start 7 and end 13.
                val start: Int = text.indexOf(name!!, 0, false)
                ss.setSpan(StyleSpan(Typeface.BOLD), start, (name.length + start), Spanned.SPAN_INCLUSIVE_INCLUSIVE)

                m_industriesFooter?.setText(ss)
            }
        }

        super.showLoading(disclaimerData)
    }

    /**
     * Shows the "popular" header and the loading indicator; both stay until
     * displayContractListFragment hides the indicator.
     */
    fun showPopular() {
        m_recentHeader.visibility = View.VISIBLE
        m_recentHeader.setText(R.string.IMPACT_POPULAR)
        m_noResults.visibility = View.GONE
        m_listLoading.visibility = View.VISIBLE
    }

    /**
     * Empty override: selecting a quote here triggers nothing in this fragment.
     */
    override fun onQuoteSelected(record: Record) {}

    companion object {
        @JvmStatic
        fun createArguments(parentArgs: Bundle?, allowIndustryFilter: Boolean): Bundle? {
            return parentArgs?.let { args ->
                Bundle().apply {
                    putBoolean("atws.impact.search.scanner.industry_filter", allowIndustryFilter)

                    putBoolean(
                        "atws.form.selectcontract.swap_contract_search",
                        args.getBoolean(
                            "atws.form.selectcontract.swap_contract_search",
                            false
                        )
                    )
                    putBoolean(
                        "atws.mfund.exchange.isusnativefundswap",
                        args.getBoolean(
                            "atws.mfund.exchange.isusnativefundswap"
                        )
                    )
                    putInt(
                        "atws.form.selectcontract.swap_conid",
                        args.getInt("atws.form.selectcontract.swap_conid")
                    )
                    putString(
                        "atws.form.selectcontract.swap_symbol",
                        args.getString("atws.form.selectcontract.swap_symbol")
                    )
                    putString(
                        "atws.form.selectcontract.fund_family_conidex",
                        args.getString("atws.form.selectcontract.fund_family_conidex")
                    )
                    // The derivative sec type key is copied only when present, because layoutId
                    // and loadContracts test for its presence rather than its value.
                    if (args.containsKey("atws.selectcontract.required_derivative_sec_type")) {
                        putString(
                            "atws.selectcontract.required_derivative_sec_type",
                            args.getString(
                                "atws.selectcontract.required_derivative_sec_type"
                            )
                        )
                    }
                }
            }
        }
    }
}
