/*
 * Contract search screen: the user types into an ASCII-only editor, the base class runs the
 * queries through its subscription, and matches appear in a RecyclerView backed by the type-ahead
 * adapter. The screen switches between a recent-search mode, which shows the instrument
 * suggestions container, and a type-ahead mode, which shows either the result list or a no-results
 * view. Intent extras for a required derivative, a swap search and a fund family decide which
 * tabs, industry filter and security type apply. Listeners are paired with lifecycle calls: the
 * logo listener is added in onCreateGuarded and removed in onDestroy, and the watchlist receiver
 * is registered in onStart and unregistered in onStop.
 */
package atws.impact.search

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.selectcontract.BaseQueryContractActivity
import atws.activity.selectcontract.BaseQuoteListContainerFragment
import atws.activity.selectcontract.QueryContractAdapter
import atws.activity.selectcontract.QueryContractSubscription
import atws.activity.selectcontract.QueryContractSubscription.ListViewMode
import atws.app.R
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import atws.impact.quotes.ImpactQuotesUtils
import atws.impact.search.scanner.ImpactQuoteListContainerFragment
import app.navigation.Refreshable
import atws.shared.logos.CompanyLogoLoader
import atws.shared.selectcontract.RedirectTarget
import atws.shared.ui.table.DividerItemDecoration2
import atws.shared.util.BaseUIUtil
import atws.ui.AsciiEditText
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import app.contract.select.ContractSelectedParcelable
import impact.ImpactTypeAheadResultAdapter
import contract.ContractMessage
import contract.ContractSelector
import contracts.QuotePersistentItem
import control.ConnectionController
import app.resources2.ResourceStrings
import app.contracts.ContractTagsBase
import app.contracts.SecType
import remotefileloader.CompanyLogoLoaderCallbacks

class ImpactQueryContractActivity : BaseQueryContractActivity(), ImpactQuotesPredefinedFragment.Callback {
    lateinit var m_typeAheadRecyclerView: RecyclerView
    lateinit var m_editor: AsciiEditText
    lateinit var m_typeAheadAdapter: ImpactTypeAheadResultAdapter
    lateinit var m_typeAheadNoResults: View
    lateinit var m_typeAheadLoading: View
    lateinit var m_instrumentSuggestionsContainer: View

    /**
     * Rows are refreshed only while type-ahead mode is active, because the result list is hidden
     * in recent-search mode; result texts are shown through makeSnackbar.
     */
    private val m_broadcastReceiver = object : ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver() {
        override fun onChanged(changedText: String) {
            super.onChanged(changedText)
            if (listViewMode() == ListViewMode.TYPE_AHEAD_SEARCH) {
                m_typeAheadAdapter.notifyDataSetChanged()
            }
        }
        override fun onResult(text: String) { makeSnackbar(text) }
    }

    /**
     * Both the string and the SecType come from the same extra, and hasRequiredDerivative tests
     * whether that extra is present.
     */
    override fun requiredDerivativeString(): String? = intent.getStringExtra("atws.selectcontract.required_derivative_sec_type")
    override fun requiredDerivativeSecType(): SecType = SecType.fromCode(intent.getStringExtra("atws.selectcontract.required_derivative_sec_type"))
    private fun hasRequiredDerivative() = intent.hasExtra("atws.selectcontract.required_derivative_sec_type")
    /**
     * Allowed only when there is no required derivative, the search is a swap search or has a
     * redirect, and no fund family extra is set. For example, a swap search with no other extras
     * gives true, while the same search with a fund family extra gives false.
     */
    private fun allowIndustryFilter() =
        !hasRequiredDerivative() && (isSwapContractSearch() || hasRedirect()) && !intent.hasExtra("atws.form.selectcontract.fund_family_conidex")

    private fun isSwapContractSearch() = intent.getBooleanExtra("atws.form.selectcontract.swap_contract_search", false)

    override fun loggerName() = "ImpactQueryContractActivity"
    override fun customTitleLayoutId() = R.layout.window_title_impact_search
    override fun allowShowNavMenu(): Boolean = false
    override fun showFeedbackButton() = false
    /**
     * With a required derivative, tabs are always allowed. Otherwise a swap search or a redirect
     * turns them off, so a plain swap search shows the industry filter but no tabs.
     */
    override fun allowTabs() = hasRequiredDerivative() || (!isSwapContractSearch() && !hasRedirect())
    override fun supportsWideScreen() = true
    override fun supportsTheming() = true
    override fun instrumentSuggestionContainer(): ViewGroup = m_instrumentSuggestionsContainer as ViewGroup
    override fun editor(): AsciiEditText = m_editor
    /**
     * onResumeGuarded forces a type group reload only when the subscription's reuseTask is null.
     */
    override fun createSubscription(): QueryContractSubscription =
        super.createSubscription().apply { setReuseTask(false) }
    override fun typeAheadAdapter(): ImpactTypeAheadResultAdapter = m_typeAheadAdapter
    override fun exitActivity(contractSelectedParcelable: ContractSelectedParcelable) {
        exitActivity(contractSelectedParcelable, null)
    }

    override fun handleRedirect(ret: RedirectTarget?): Boolean {
        return RedirectTarget.isSupported(ret)
    }

    /**
     * Hiding the spinner leaves the list and the no-results view as they are, so typeAheadLoaded
     * or typeAheadFailed decides which one remains.
     */
    override fun setTypeAheadLoading(loading: Boolean) {
        m_typeAheadLoading.visibility = if (loading) View.VISIBLE else View.GONE
        if (loading) {
            m_typeAheadRecyclerView.visibility = View.VISIBLE
            m_typeAheadNoResults.visibility = View.GONE
        }
    }

    /**
     * A null list scrolls back to the top before the base class handles it. A non-empty adapter
     * then reveals the list and announces its size, so five rows announce X_RESULTS_FOUND with 5.
     * An empty adapter leaves the visibilities unchanged.
     */
    override fun typeAheadLoaded(contractTagList: ArrayList<ContractTagsBase>?) {
        if (contractTagList == null) {
            m_typeAheadRecyclerView.layoutManager!!.scrollToPosition(0)
        }
        super.typeAheadLoaded(contractTagList)
        if (!m_typeAheadAdapter.isEmpty3()) {
            m_typeAheadRecyclerView.visibility = View.VISIBLE
            m_typeAheadNoResults.visibility = View.GONE
            editor().announceForAccessibility(ResourceStrings.format(R.string.X_RESULTS_FOUND, typeAheadAdapter().itemCount))
        }
    }

    fun typeAheadFailed() {
        // runOnUiThread lets this run from any thread; the view changes are posted when the caller
        // is not on the UI thread.
        runOnUiThread {
            m_typeAheadRecyclerView.visibility = View.GONE
            m_typeAheadNoResults.visibility = View.VISIBLE
            editor().announceForAccessibility(ResourceStrings.getString(R.string.IMPACT_NO_RESULTS_FOUND))
        }
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        setContentView(R.layout.impact_search)
        m_typeAheadRecyclerView = findViewById<View>(R.id.type_ahead_result_list) as RecyclerView
        m_typeAheadLoading = findViewById(R.id.type_ahead_loading)
        m_instrumentSuggestionsContainer = findViewById(R.id.instrumentSuggestionsContainer)
        m_editor = findViewById<View>(R.id.EditTextContractSelect) as AsciiEditText
        // Each rejected character raises a long toast, so pasting several invalid characters
        // queues several toasts.
        editor().setInvalidCharacterListener(object : AsciiEditText.InvalidCharacterListener {
            override fun onInvalidCharacter(c: Char) {
                Toast.makeText(
                    this@ImpactQueryContractActivity,
                    ResourceStrings.getString(R.string.INVALID_CHARACTER_WARNING),
                    Toast.LENGTH_LONG
                ).show()
            }
        })
        // The end icon of the input layout clears the query and closes the keyboard.
        findViewById<TextInputLayout>(R.id.search_symbols).setEndIconOnClickListener {
            m_editor.setText("")
            BaseUIUtil.hideSoftInputFromBinder(this, m_editor.windowToken)
        }
        // The keyboard is hidden whenever the editor loses focus.
        m_editor.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) BaseUIUtil.hideSoftInputFromBinder(this, m_editor.windowToken)
        }
        m_typeAheadNoResults = findViewById(R.id.type_ahead_no_results)
        // The editor and containers are assigned before this call, so editor() and
        // instrumentSuggestionContainer() already have values if the base class calls them here.
        // The adapter is created only afterwards.
        super.onCreateGuarded(savedInstanceState)
        m_typeAheadAdapter = ImpactTypeAheadResultAdapter(this, QueryContractAdapter.ResultsCallback {
            // Any result reported by the adapter marks the subscription as having results.
            subscription.setResultFlag(true)
        })
        m_typeAheadRecyclerView.adapter = m_typeAheadAdapter
        m_typeAheadRecyclerView.addItemDecoration(DividerItemDecoration2(this))
        setListViewMode(ListViewMode.RECENT_SEARCH)
        // m_companyLogoCallback is declared below, but property initializers run at construction,
        // so it is already set by the time onCreateGuarded runs.
        CompanyLogoLoader.getInstance().addListener(m_companyLogoCallback)
        m_editor.requestFocus()
    }

    private val m_companyLogoCallback = CompanyLogoLoaderCallbacks.LogoLoadCallback { _: String?, _: String? -> this.onCompanyLogoUpdate() }

    fun onCompanyLogoUpdate() {
        if (listViewMode() == ListViewMode.TYPE_AHEAD_SEARCH) {
            typeAheadAdapter().notifyDataSetChanged()
        }
    }

    override fun onDestroy() {
        // Removes the listener added in onCreateGuarded, so the singleton loader stops calling
        // back into a destroyed activity.
        CompanyLogoLoader.getInstance().removeListener(m_companyLogoCallback)
        super.onDestroy()
    }

    override fun setListViewModeUi(mode: ListViewMode) {
        when (mode) {
            ListViewMode.RECENT_SEARCH -> {
                // Each branch acts only when the mode differs from listViewMode(), so repeating
                // the current mode does not reset the visibilities.
                if (listViewMode() != mode) {
                    setTypeAheadLoading(false)
                    m_typeAheadRecyclerView.visibility = View.GONE
                    m_typeAheadNoResults.visibility = View.GONE
                    m_instrumentSuggestionsContainer.visibility = View.VISIBLE
                }
            }
            ListViewMode.TYPE_AHEAD_SEARCH -> {
                if (listViewMode() != mode) {
                    // No-results is shown only when the adapter is empty and no load is in
                    // progress; in every other case the list is shown and may be filled later.
                    if (m_typeAheadAdapter.isEmpty3() && m_typeAheadLoading.visibility == View.GONE) {
                        m_typeAheadRecyclerView.visibility = View.GONE
                        m_typeAheadNoResults.visibility = View.VISIBLE
                    } else {
                        m_typeAheadRecyclerView.visibility = View.VISIBLE
                        m_typeAheadNoResults.visibility = View.GONE
                    }
                    m_instrumentSuggestionsContainer.visibility = View.GONE
                }
            }
            else -> logger().warning("Unsupported ListViewMode arrived. $mode")
        }
    }

    override fun quoteListContainerFragment(args: Bundle?): BaseQuoteListContainerFragment {
        // A null args becomes an empty Bundle, and the industry filter flag is added by
        // createArguments.
        val newArgs = args ?: Bundle()
        return ImpactQuoteListContainerFragment().apply {
            arguments = ImpactQuoteListContainerFragment.createArguments(newArgs, allowIndustryFilter())
        }
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        if (subscription.reuseTask == null) {
            subscription.forceTypeGroupReload()
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered in onStart and unregistered in onStop, so watchlist results are received only
        // while the activity is visible.
        m_broadcastReceiver.register(LocalBroadcastManager.getInstance(this))
    }

    override fun onStop() {
        m_broadcastReceiver.unregister(LocalBroadcastManager.getInstance(this))
        super.onStop()
    }

    override fun query(text: String, searchBy: ContractMessage.SearchBy?, bin: String?, searchType: ContractMessage.SearchType?, secType: String?, countryCode: String?) {
        var fixedSecType = secType
        if (isSwapContractSearch()) {
            // Swap search accepts any security type
            fixedSecType = "*"
        }
        // Only the security type is replaced; all other search parameters pass through unchanged.
        super.query(text, searchBy, bin, searchType, fixedSecType, countryCode)
    }

    override fun toggleVisibilities(s: Editable?) {
        //No-op
    }

    override fun quickAddToWatchlist(list: List<QuotePersistentItem>, addMode: ContractSelector.QuickAddToWatchlist) {
        // The result of the add arrives through m_broadcastReceiver, which shows it as a snackbar.
        ImpactQuotesUtils.addContractsToWatchlist(list, addMode, LocalBroadcastManager.getInstance(this))
    }

    override fun executeSearch() {
    }

    override fun redirect(redirectIntent1: Intent,
                          contractParcelable: ContractSelectedParcelable?,
                          ret: RedirectTarget?) {
        // Unsupported or null targets are ignored. When options capabilities are required, the
        // subscription is refreshed instead of exiting; otherwise the activity exits with the
        // redirect intent.
        if (handleRedirect(ret)) {
            if (ConnectionController.getInstance().subscriptionManager.optionsCapabilitiesRequired()) {
                (subscription as Refreshable).refresh()
            } else finishExit(redirectIntent1, ret, returnOnExit)
        }
    }

    override fun makeSnackbar(text: String?) {
        // The snackbar is attached to the activity's content view and stays briefly.
        Snackbar.make(contentView(), text!!, Snackbar.LENGTH_SHORT).show()
    }
}
