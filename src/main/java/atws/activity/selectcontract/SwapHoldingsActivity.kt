/*
 * Lists contracts for the user to pick from and returns the chosen one to the caller. The screen
 * starts in a loading state. companiesReceived then either shows the no-results view for an empty
 * list or places an ImpactQuotesPredefinedFragment with the records into the list frame, while
 * companiesError logs, hides the loader and shows a snackbar. The subscription is taken from
 * locateSubscription or created once, then cached in m_subscription. On selection, exitActivity
 * returns the contract, its display extras and the launching intent's mirror data with RESULT_OK,
 * then finishes.
 */
package atws.activity.selectcontract

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import atws.activity.base.BaseActivity
import atws.app.R
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import atws.shared.util.BaseUIUtil
import com.google.android.material.snackbar.Snackbar
import contracts.QuotePersistentItem
import app.contract.select.ContractSelectedParcelable
import control.AllowedFeatures
import control.ConnectionController
import control.Record
import app.resources2.ResourceStrings
import app.contracts.SecType
import utils.Logger2

class SwapHoldingsActivity :
    BaseActivity<SwapHoldingsSubscription>(),
    ImpactQuotesPredefinedFragment.Callback {

    var m_subscription: SwapHoldingsSubscription? = null
    override fun getSubscription(): SwapHoldingsSubscription {
            // The subscription is resolved lazily and only once. The result of locateSubscription
            // is reused when non-null; otherwise a new one is made with a fresh key. Later calls
            // return the same instance.
            if (m_subscription == null) (locateSubscription() ?: SwapHoldingsSubscription(createSubscriptionKey())).also { m_subscription = it }
            return m_subscription!!
        }

    /**
     * These lateinit views are assigned in onCreateGuarded. Reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var m_contractListFragmentContainer: View
    lateinit var m_listLoading: View
    lateinit var m_noResultsView: View

    private fun displayContractListFragment(contracts: List<Record?>) {
        // Does nothing once the activity is finishing.
        if (isFinishing) return
        val contractListFragment = ImpactQuotesPredefinedFragment()
        val arguments = Bundle()
        val contractItems = contracts.map { record ->
            val quoteItem = QuotePersistentItem(record?.conidExchange())
            quoteItem.updateFrom(record)
            ContractSelectedParcelable(quoteItem)
        }.toTypedArray()
        arguments.putParcelableArray("atws.quotes.contracts", contractItems)
        arguments.putString("atws.quotes.pageName", "")
        // Which list layout id is used depends on whether AllowedFeatures reports a global trader.
        arguments.putString(
            "atws.layout_id",
            if (AllowedFeatures.isGlobalTrader()) {
                "GLOBAL_SWAP_HOLDINGS_CONTRACTS"
            } else {
                "IMPACT_SWAP_HOLDINGS_CONTRACTS"
            })
        // Here the redirect flag is always true, whereas the recents list sets it from the host
        // activity.
        arguments.putBoolean("atws.selectcontract.redirect", true)
        contractListFragment.arguments = arguments
        val childManager = supportFragmentManager
        val transaction = childManager.beginTransaction()
        // commitNow swaps in the new list synchronously, replacing any list already in the frame.
        transaction.replace(
            R.id.contract_list_fragment_frame,
            contractListFragment
        ).commitNow()
    }

    private fun putContractExtras(
        intent: Intent,
        selectedContract: ContractSelectedParcelable
    ) {
        // The display symbol combines the sec type parsed from its code with symbol, industry,
        // category, subcategory and the event-trader flag. The exchange extra receives the quote
        // item's display title.
        val contractDetails = selectedContract.details
        val conidExchange = selectedContract.itemName
        val secVal = contractDetails.secType
        val secType = SecType.fromCode(secVal)
        val symbol = BaseUIUtil.buildSymbolDisplay(
            conidExchange,
            secType,
            contractDetails.symbol,
            contractDetails.industry,
            contractDetails.category,
            contractDetails.subCategory,
            contractDetails.isEventTrader()
        )
        intent.putExtra("atws.activity.conidExchange", conidExchange)
        intent.putExtra("atws.activity.secType", secVal)
        intent.putExtra("atws.activity.symbol", symbol)
        intent.putExtra("atws.activity.exchange", selectedContract.quoteItem.displayTitle)
    }

    private fun removeContractListFragment() {
        // Remove the child fragment if it exists
        val existingFragment = supportFragmentManager.findFragmentById(R.id.contract_list_fragment_frame)
        if (existingFragment != null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.remove(existingFragment).commitNow()
        }
    }

    private fun showLoading() {
        m_listLoading.visibility = View.VISIBLE
        // Showing the loader hides the no-results view so both never appear together.
        m_noResultsView.visibility = View.GONE
    }

    override fun allowShowNavMenu(): Boolean {
        return false
    }

    /**
     * Only the loader is hidden; the no-results view keeps its current state, and the snackbar
     * carries the error message.
     */
    fun companiesError() {
        Logger2.err("ImpactQueryContractActivity - Could not load top movers.")
        m_listLoading.visibility = View.GONE
        makeSnackbar(ResourceStrings.getString(R.string.IMPACT_COULD_NOT_LOAD_CONTRACTS))
    }

    fun companiesReceived(topContracts: List<Record?>) {
        m_listLoading.visibility = View.GONE
        // An empty list shows the no-results view and leaves the list frame unchanged.
        if (topContracts.isEmpty()) {
            m_noResultsView.visibility = View.VISIBLE
        } else {
            displayContractListFragment(topContracts)
        }
    }

    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_nofyi_noom_back
    }

    /**
     * The full parcelable goes under the contract details key, and putContractExtras adds flat
     * extras for callers that read individual fields.
     */
    override fun exitActivity(selectedContract: ContractSelectedParcelable) {
        val intent = Intent()
        intent.putExtra("atws.contractdetails.data", selectedContract)
        putContractExtras(intent, selectedContract)

        // Pass the mirror data of the launching intent back with the result.
        val extras = this.intent.extras
        // Mirror data is copied from the launching intent and is null when that intent had none.
        intent.putExtra(
            "atws.form.selectcontract.mirror_data",
            extras?.getString("atws.form.selectcontract.mirror_data")
        )
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    fun makeSnackbar(message: String?) {
        val container = findViewById<View>(R.id.contract_list_view)
        // The snackbar is anchored to the contract list view. A null message throws at the !!
        // assertion.
        Snackbar.make(container, message!!, Snackbar.LENGTH_SHORT).show()
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // The title depends on whether the allocation data reports a single account.
        val titleId = if (ConnectionController.getInstance().allocationDataHolder.isSingleAccount()) {
            R.string.IMPACT_SWAP_HOLDINGS
        } else {
            R.string.IMPACT_PORTFOLIO_LISTTITLE_MULTIACCOUNT
        }
        setTitle(titleId)
        setContentView(R.layout.swap_holdings)
        // These must be assigned before showLoading runs, because it reads the lateinit views.
        m_contractListFragmentContainer = findViewById(R.id.contract_list_view)
        m_listLoading = findViewById(R.id.list_loading)
        m_noResultsView = findViewById(R.id.no_results)
        val noResultsMessage = findViewById<TextView>(R.id.no_result_message)
        val noResultsDetails = findViewById<TextView>(R.id.no_result_details)
        noResultsMessage.text = ResourceStrings.getString(R.string.IMPACT_NO_POSITIONS_TO_SWAP_)
        noResultsDetails.text = ResourceStrings.getString(R.string.IMPACT_NO_POSITIONS_TO_SWAP_DESCRIPTION_)
        val twsToolbar = twsToolbar
        // Without a toolbar, no back handler is attached here.
        if (twsToolbar != null) {
            val backButton = twsToolbar.navigationView
            backButton?.setOnClickListener { onBackPressed() }
        }
        // The screen remains in the loading state until companiesReceived or companiesError is
        // called.
        showLoading()
    }

    override fun supportsTheming(): Boolean {
        return true
    }

    override fun supportsWideScreen(): Boolean {
        return true
    }
}
