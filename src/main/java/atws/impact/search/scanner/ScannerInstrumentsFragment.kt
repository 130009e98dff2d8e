/*
 * Shows the results of one scanner. createArguments packs the scanner type by ordinal, the chosen
 * filter options and a shared flag. createSubscription rebuilds the type and applies the options'
 * ids as filters. Results arrive in setInstruments, which turns each instrument's contract id into
 * a ConidExchange and lists them. A tap passes that contract to an activity that implements
 * ImpactQuotesPredefinedFragment.Callback.
 */
package atws.impact.search.scanner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import app.contract.select.ContractSelectedParcelable
import app.contracts.ConidExchange
import atws.activity.base.BaseFragment
import atws.app.R
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import atws.shared.activity.base.BaseSubscription
import contracts.QuotePersistentItem

/**
 * The instruments of one scanner (its type, with the filters the user chose): a row each; a tap hands the contract to
 * the activity (ImpactQuotesPredefinedFragment.Callback). A failure shows its reason instead.
 */
class ScannerInstrumentsFragment : BaseFragment<ScannerSubscription>() {

    companion object {
        private const val TYPE_KEY = "atws.impact.search.scanner.ScannerInstrumentsFragment.TYPE"
        private const val OPTIONS_KEY = "atws.impact.search.scanner.ScannerInstrumentsFragment.OPTIONS"
        private const val SHARED_KEY = "atws.impact.search.scanner.ScannerInstrumentsFragment.SHARED"

        @JvmStatic
        fun createArguments(type: ScannerType, options: ArrayList<ScannerFiltersSubscription.Option>, sharedInstruments: Boolean) =
            Bundle().apply {
                // Stored as the ordinal and read back through ScannerType.values(), so the enum's
                // order must not change between writing and reading, for example across saved
                // state.
                putInt(TYPE_KEY, type.ordinal)
                putParcelableArrayList(OPTIONS_KEY, options)
                putBoolean(SHARED_KEY, sharedInstruments)
            }
    }

    private var listView: ListView? = null
    private var message: TextView? = null
    private var conidExs: List<ConidExchange> = listOf()

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg params: Any?): ScannerSubscription {
        val args = requireArguments()
        val subscription = ScannerSubscription(key, ScannerType.values()[args.getInt(TYPE_KEY)])
        val options = args.getParcelableArrayList<ScannerFiltersSubscription.Option>(OPTIONS_KEY)
        // A null or empty option list applies no filters; otherwise only the ids are passed, so
        // two options give a two-element id array.
        if (!options.isNullOrEmpty()) {
            subscription.applyFilters(options.map { it.id }.toTypedArray())
        }
        return subscription
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.impact_instruments_list_fragment, container, false).also { view ->
            listView = view.findViewById(R.id.instruments_list)
            message = view.findViewById(R.id.message_text)
            // conidExs and the adapter's rows come from the same list in setInstruments, so the
            // tapped position picks the matching contract.
            listView?.setOnItemClickListener { _, _, position, _ -> select(conidExs[position]) }
        }

    private fun select(conidEx: ConidExchange) {
        (activity as? ImpactQuotesPredefinedFragment.Callback)?.exitActivity(ContractSelectedParcelable(QuotePersistentItem(conidEx)))
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        getOrCreateSubscription()
    }

    /** Shows the instruments, or the failure; nothing yet while both are null (loading). */
    fun setInstruments(instruments: Array<ScannerSubscription.ScannerInstrument?>?, failure: ScannerSubscription.ScannerFailure?) {
        val list = listView ?: return
        // Null entries are dropped before mapping, so conidExs lines up with the shown rows; a
        // null array gives an empty list.
        conidExs = instruments?.filterNotNull()?.map { ConidExchange(it.conId) } ?: listOf()
        list.adapter = ArrayAdapter(list.context, android.R.layout.simple_list_item_1, conidExs.map { it.toString() })
        // Shows empty text when the failure or its reason is null; visibility depends only on
        // whether a failure was given.
        message?.text = failure?.reason ?: ""
        message?.visibility = if (failure != null) View.VISIBLE else View.GONE
    }

    /** The scanner's filters arrived: the activity's filter screen can open with them. */
    fun onFiltersLoaded(filters: Array<*>?) {
        message?.visibility = View.GONE
    }
}
