/*
 * Shows recently viewed contracts during contract selection and handles a separate active-contract
 * row above that list. loadContracts checks the cached records of an ImpactSearchSubscription. If
 * there are any, it puts a QuotesPredefinedFragment built from the popular companies into the list
 * frame; if not, it removes that child and shows the empty state. An ActiveQuoteWrapper is created
 * in onViewCreatedGuarded and cleared in onDestroyGuarded, and its logo listener is attached on
 * resume and detached on pause. updateActiveContract fills it, and tapping the row calls
 * onQuoteSelected, which passes the record to QueryContractActivity.searchForContract.
 */
package atws.activity.selectcontract

import android.os.Bundle
import android.view.View
import atws.activity.quotes.QuotesPredefinedFragment
import atws.app.R
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import atws.impact.search.ImpactSearchSubscription
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.BaseUIUtil
import contracts.QuotePersistentItem
import app.contract.select.ContractSelectedParcelable
import control.Record
import app.resources2.ResourceStrings
import org.json.JSONException

/**
 * Fragment for displaying the recently viewed quotes and allowing users to search
 * for new quotes
 */
class QuoteListContainerFragment : BaseQuoteListContainerFragment() {

    private var activeQuoteWrapper: ActiveQuoteWrapper? = null

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg params: Any
    ): ImpactSearchSubscription {
        // Both values come from the fragment arguments and are null when absent. Industry
        // filtering is always off here because allowIndustryFilter returns false.
        val secType: String? = arguments?.getString("atws.selectcontract.required_derivative_sec_type")
        val conidEx: String? = arguments?.getString("atws.activity.conidExchange")
        return SelectContractSearch(key, allowIndustryFilter(), secType, conidEx)
    }

    override fun allowIndustryFilter(): Boolean {
        return false
    }

    override fun displayContractListFragment(
        contracts: List<Record>,
        isSearchResult: Boolean
    ) {
        val orCreateSubscription = getOrCreateSubscription() as ImpactSearchSubscription
        val features = orCreateSubscription.loadCachedRecords()
        // The guard tests the cached records, not the contracts argument. So while the cache has
        // entries, an empty contracts list still replaces the frame with an empty list.
        if (features.isNotEmpty()) {
            val activity = activity
            // Nothing is shown under any other host activity type, because the redirect flag below
            // reads BaseQueryContractActivity state.
            if (activity is BaseQueryContractActivity) {
                // If the activity is already finishing, return
                if (activity.isFinishing) {
                    return
                }
                // Hide the loading and no results text views
                m_listLoading.visibility = View.GONE
                m_noResults.visibility = View.GONE

                // Add the search results to a bundle to pass to the list
                val recentFragment = QuotesPredefinedFragment()
                val arguments = Bundle()
                // Each record becomes a QuotePersistentItem keyed by its conid/exchange and
                // updated from the record. It is then wrapped in a parcelable so the list fragment
                // can rebuild it from its arguments.
                val contractItems = contracts.map { record: Record? ->
                    val quoteItem = QuotePersistentItem(record?.conidExchange())
                    quoteItem.updateFrom(record)
                    ContractSelectedParcelable(quoteItem)
                }.toTypedArray()
                arguments.putParcelableArray("atws.quotes.contracts", contractItems)
                arguments.putString("atws.quotes.pageName", "")
                arguments.putString("atws.layout_id", "RECENT_CONTRACTS")
                arguments.putBoolean("atws.gfis_data_in_use", false)
                // Redirect is true when the host either returns on exit or reports a redirect.
                arguments.putBoolean("atws.selectcontract.redirect", activity.returnOnExit || activity.hasRedirect())
                arguments.putBoolean("atws.show_logos", true)
                val subscription = subscription!! as ImpactSearchSubscription
                // The current subscription's query is passed to the list under the industry-code
                // key.
                arguments.putString("impact.search.industry_code", subscription.getQuery())
                recentFragment.arguments = arguments
                recentFragment.setOnImpactQuotesPredefinedFragmentListener(this)
                val childManager = childFragmentManager
                val transaction = childManager.beginTransaction()
                transaction.replace(R.id.contract_list_fragment_frame, recentFragment)
                // commitNow applies the replacement synchronously, so any earlier list in the
                // frame is gone before this method returns.
                transaction.commitNow()
            }
        }
    }

    override fun layoutRes(): Int {
        return R.layout.quote_list_container_fragment
    }

    /**
     * With cached records, the recents header is shown and the popular companies are displayed as
     * a search result. Without them, onAllQuotesInvalidated clears the list and shows the empty
     * state.
     */
    override fun loadContracts(view: View) {
        val subscription = getOrCreateSubscription() as ImpactSearchSubscription
        val records = subscription.loadCachedRecords()
        if (records.isNotEmpty()) {
            showRecents()
            displayContractListFragment(
                subscription.getPopularCompanies(), true
            )
        } else {
            onAllQuotesInvalidated()
        }
    }

    override fun loadMore(loadMoreKey: String?, callback: ImpactQuotesPredefinedFragment.PredefinedListener) {
        // Not applicable for this child
    }

    override fun onAllQuotesInvalidated() {
        // Remove child fragment
        removeContractListFragment()
        showNoRecents()
    }

    override fun onDestroyGuarded() {
        // Clearing the wrapper turns later calls such as updateActiveContract and the pause/resume
        // listener calls into no-ops through the safe calls.
        activeQuoteWrapper = null
        super.onDestroyGuarded()
    }

    override fun onPauseGuarded() {
        // Detaching on pause and reattaching on resume keeps logo events from updating views while
        // the fragment is not resumed.
        activeQuoteWrapper?.removeLogoListener()
        super.onPauseGuarded()
    }

    override fun onQuoteSelected(contract: Record) {
        val activity = activity
        if (activity is QueryContractActivity) {
            activity.searchForContract(contract)
        }
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        activeQuoteWrapper?.addLogoListener()
    }

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        val activeQuoteCont: View = view.findViewById(R.id.active_quote_container)
        activeQuoteWrapper = ActiveQuoteWrapper(activeQuoteCont)
    }

    fun showNoRecents() {
        // The no-results panel stays hidden while the active row is visible, so the empty message
        // never appears beneath a shown contract. The message's click listener is also cleared.
        m_noResults.visibility = if (activeQuoteWrapper?.isVisible == true) View.GONE else View.VISIBLE
        m_listLoading.visibility = View.GONE
        m_recentHeader.visibility = View.GONE
        m_noResultsText.setText(ResourceStrings.getString(R.string.NO_RECENT_SEARCHES))
        m_noResultsMessage.setText(ResourceStrings.getString(R.string.SEARCH_BY_SYMBOL_COMPANY_NAME_OR_ISIN))
        m_noResultsMessage.setOnClickListener(null)
    }

    fun updateActiveContract(contract: Record) {
        // The binding is posted to the UI thread. It returns without touching views when
        // getActivityIfSafe gives null.
        BaseUIUtil.runOnUiThreadOrPlatform {
            getActivityIfSafe() ?: return@runOnUiThreadOrPlatform
            activeQuoteWrapper?.bind(contract, this)
            // Once the active row is visible and no list child exists, the empty panel is hidden
            // so the row stands in for it.
            if (activeQuoteWrapper?.isVisible == true && !hasListChildFragment()) {
                m_noResults.visibility = View.GONE
            }
        }
    }
}
