package atws.impact.quotes

import android.content.Context
import app.contract.select.ContractSelectedParcelable
import app.quotes.QuoteRow

import atws.activity.quotes.QuotesLogic
import atws.activity.quotes.QuotesSubscription
import atws.shared.activity.base.BaseSubscription
import control.Record
import utils.Logger2

/**
 * The impact list of given contracts (search results, industry lists, holdings): the contracts
 * come in the arguments under atws.quotes.contracts. A selected contract goes to the listener when
 * one is set, else back to the host activity when the list was opened to pick a contract
 * (atws.selectcontract.redirect), else to the contract details.
 */
class ImpactQuotesPredefinedFragment : ImpactQuotesFragment<QuotesSubscription>() {

    /** Told of the contract the user picked. */
    interface QuoteSelectedListener {
        fun onQuoteSelected(record: Record)
    }

    /** Receives the companies a load brings. */
    interface PredefinedListener {
        fun onCompanies(companies: List<*>)
    }

    /** The screen around the list: picks, emptied lists and loading more contracts. */
    interface Listener : QuoteSelectedListener {
        fun onAllQuotesInvalidated()

        fun loadMore(loadMoreKey: String?, callback: PredefinedListener)
    }

    /** A host activity that returns the picked contract to its caller. */
    interface Callback {
        fun exitActivity(contractSelectedParcelable: ContractSelectedParcelable)
    }

    private val m_logic = QuotesLogic(this)
    private var m_listener: Listener? = null

    fun setOnImpactQuotesPredefinedFragmentListener(listener: Listener?) {
        m_listener = listener
    }

    override fun createSpecificSubscriptionKey() = false

    override fun includeAllContractsInQd() = false

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any): QuotesSubscription =
        m_logic.getOrCreateSubscription()

    override fun layoutType(): String = requireArguments().getString("atws.layout_id", "RECENT_CONTRACTS")

    override fun onAttachGuarded(context: Context) {
        m_logic.registerLogoListener()
        super.onAttachGuarded(context)
    }

    override fun onDetach() {
        m_logic.unregisterLogoListener()
        super.onDetach()
    }

    override fun contractRowClicked(row: QuoteRow, adapter: atws.activity.quotes.QuotesAdapter, position: Int) {
        val record = row.getRecord()
        if (record == null) {
            Logger2.err("ImpactQuotesPredefinedFragment.contractRowClicked: the row has no record")
            return
        }
        val listener = m_listener
        val host = activity
        when {
            listener != null -> listener.onQuoteSelected(record)
            requireArguments().getBoolean("atws.selectcontract.redirect") && host is Callback ->
                host.exitActivity(ContractSelectedParcelable.fromRecord(record))
            else -> super.contractRowClicked(row, adapter, position)
        }
    }

    /** Every contract of the list is gone. */
    fun onAllQuotesInvalidated() {
        m_listener?.onAllQuotesInvalidated()
    }
}
