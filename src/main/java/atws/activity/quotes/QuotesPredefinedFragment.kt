/*
 * Shows a predefined quotes list, chosen by "atws.layout_id" with RECENT_CONTRACTS as the default,
 * with no title, progress bar or scroll listener. Shared behaviour is delegated to QuotesLogic.
 * Its adapter uses one fixed row type, reads header visibility from the arguments and subscribes
 * to data only when GFIS allows it. Contract clicks go to an optional Impact listener first and
 * fall back to the base behaviour. The logo listener is added on attach and removed on detach.
 */
package atws.activity.quotes

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.quotes.QuotePage
import app.quotes.QuoteRow
import atws.app.R
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.fenlemex.WatchlistToCcpStorageMgr
import control.ConnectionController
import model2.ColumnModelBase
import utils.Logger2

class QuotesPredefinedFragment : SimpleQuotesFragment<QuotesSubscription>() {

    override fun createSpecificSubscriptionKey() = false

    override fun includeAllContractsInQd() = false

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any): QuotesSubscription {
        // key and extraData are ignored; QuotesLogic builds its own key from the fragment.
        return m_logic.getOrCreateSubscription()
    }

    private val m_logic = QuotesLogic(this)

    override fun layoutType(): String = requireArguments().getString("atws.layout_id", "RECENT_CONTRACTS")

    override fun createQuotesAdapter(page: QuotePage, showHeader: Boolean): QuotesAdapter {
        // Pushes argument state into an existing subscription before the adapter binds to it; a
        // null subscription skips this step.
        subscription?.restoreFromBundle(arguments)
        val rowListener = m_tableRowListener
        return object : QuotesAdapter(this, page, showHeader, rowListener, quotesSubscription(), R.layout.predefined_quote_row, R.layout.predefined_quote_row_fake, R.layout.table_header_row, arguments?.getString("atws.layout_id")) {
            /**
             * The header shows only when that argument is true; a missing bundle or key means no
             * header.
             */
            override fun hasHeaderRow(): Boolean = this@QuotesPredefinedFragment.arguments?.getBoolean("atws.quoes.showHeader", false) ?: false

            override fun subscribeData() {
                // Bundle.getBoolean returns false for a missing key, so the flag must be present
                // and true; only a null arguments bundle gives null, which also allows
                // subscribing.
                if (ConnectionController.getInstance().subscriptionManager.isGfisEnabled()
                    && (this@QuotesPredefinedFragment.arguments?.getBoolean("atws.gfis_data_in_use") != false)
                ) {
                    super.subscribeData()
                }
            }

            /**
             * Every row reports type 3, whatever the row is, and getRowViewType routes through
             * this.
             */
            override fun getRowType(row: QuoteRow?): Int = 3
            override fun getRowViewType(item: ColumnModelBase?) = getRowType(item as QuoteRow?)
        }
    }

    override fun onAttachGuarded(context: Context) {
        // Reads "atws.show_logos" from the arguments, so they must be set before attach.
        m_logic.registerLogoListener()
        super.onAttachGuarded(context)
    }

    override fun onDetach() {
        m_logic.unregisterLogoListener()
        super.onDetach()
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.quotes_predefined, parent, false)
        return view
    }

    override fun onListItemClick(position: Int, adapter: RecyclerView.Adapter<*>) {
        // The base handler is passed as the callback so that QuotesLogic decides whether the
        // default click handling runs.
        m_logic.onListItemClick(position, adapter) { p, a -> onListItemClickInt(p, a) }
    }

    override fun quotePageScrollListener(): RecyclerView.OnScrollListener? = null

    override fun getTitle(): String = ""

    override fun hideProgressBar() {
    }

    override fun showProgressBar() {
    }

    override fun openContractDetails(adapter: QuotesAdapter?, row: QuoteRow, lastViewed: Boolean) {
        super.openContractDetails(adapter, row, lastViewed)
        // Once the base class has opened the details, the host activity is finished unless
        // KEEP_ACTIVITY is true.
        m_logic.finishIfNotKeepActivity()
    }

    override fun openWatchlistLibrary(tab: WatchlistToCcpStorageMgr.LibraryTab) {
    }

    override fun contractRowClicked(row: QuoteRow, adapter: QuotesAdapter, position: Int) {
        val record = row.getRecord()
        if (record == null) {
            Logger2.err("QuotesPredefinedFragment.contractRowClicked. Attempt to open Contract Details: record is not set into the Row.")
        } else {
            // let returns Unit, which is non-null, so the base handling runs only when no listener
            // is set.
            mFragmentListener?.let {
                it.onQuoteSelected(record)
            } ?: super.contractRowClicked(row, adapter, position)
        }
    }

    private var mFragmentListener: ImpactQuotesPredefinedFragment.Listener? = null

    fun setOnImpactQuotesPredefinedFragmentListener(listener: ImpactQuotesPredefinedFragment.Listener?) {
        mFragmentListener = listener
    }

    fun onAllQuotesInvalidated() {
        // Does nothing when no listener is set.
        mFragmentListener?.onAllQuotesInvalidated()
    }

    /**
     * Gives the lambda in onListItemClick a way to reach the inherited click handling.
     */
    private fun onListItemClickInt(position: Int, adapter: RecyclerView.Adapter<*>) = super.onListItemClick(position, adapter)
}
