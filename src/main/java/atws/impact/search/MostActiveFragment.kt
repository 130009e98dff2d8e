/*
 * Lists the most active options contracts for the contract search. The subscription is built with
 * the tws flag from the arguments and delivers results through setInstruments, which replaces the
 * shown rows on the UI thread. A tap wraps that row's conidEx in a ContractSelectedParcelable and
 * passes it to an activity that implements ImpactQuotesPredefinedFragment.Callback; any other
 * activity ignores the tap.
 */
package atws.impact.search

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
 * The most active options: a row per contract (symbol and description); a tap hands the contract to the activity
 * (ImpactQuotesPredefinedFragment.Callback). An error shows its message instead.
 */
class MostActiveFragment : BaseFragment<MostActiveOptionsSubscription>() {

    companion object {
        private const val IS_TWS_KEY = "atws.impact.search.MostActiveFragment.IS_TWS"
        private const val SHOW_TITLE_KEY = "atws.impact.search.MostActiveFragment.SHOW_TITLE"

        @JvmStatic
        fun createFragment(extras: Bundle?, isTws: Boolean, showTitle: Boolean) = MostActiveFragment().apply {
            // Copies the caller's extras (or starts from an empty bundle when they are null), so
            // the two flags are added without changing the caller's bundle.
            arguments = Bundle(extras ?: Bundle()).apply {
                putBoolean(IS_TWS_KEY, isTws)
                putBoolean(SHOW_TITLE_KEY, showTitle)
            }
        }
    }

    private var listView: ListView? = null
    private var message: TextView? = null
    private var items: List<MostActiveOptionsSubscription.ContractSearchItem> = listOf()

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg params: Any?) =
        MostActiveOptionsSubscription(key, arguments?.getBoolean(IS_TWS_KEY) ?: false)

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.impact_instruments_list_fragment, container, false).also { view ->
            listView = view.findViewById(R.id.instruments_list)
            message = view.findViewById(R.id.message_text)
            // The tapped position indexes items, which setInstruments sets in the same post as the
            // adapter, so rows and items line up.
            listView?.setOnItemClickListener { _, _, position, _ ->
                (activity as? ImpactQuotesPredefinedFragment.Callback)?.exitActivity(
                    ContractSelectedParcelable(QuotePersistentItem(ConidExchange(items[position].conidEx))))
            }
        }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // Each resume makes the subscription if there is none yet.
        getOrCreateSubscription()
    }

    /** The reply comes on the connection's thread: the list is shown on the UI thread. */
    fun setInstruments(instruments: ArrayList<MostActiveOptionsSubscription.ContractSearchItem>?, isError: Boolean) {
        // A reply that comes before the view is created is dropped.
        val list = listView ?: return
        list.post {
            items = instruments ?: listOf()
            // Each row is the symbol and description joined by a space, then trimmed; for example,
            // symbol "ABC" with an empty description gives "ABC".
            list.adapter = ArrayAdapter(list.context, android.R.layout.simple_list_item_1, items.map { "${it.symbol} ${it.description}".trim() })
            message?.setText(R.string.ERROR)
            // The message always holds the generic error text; only its visibility follows
            // isError, so a null list without an error shows an empty list and no message.
            message?.visibility = if (isError) View.VISIBLE else View.GONE
        }
    }
}
