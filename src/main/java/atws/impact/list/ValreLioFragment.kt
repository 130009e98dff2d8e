/*
 * Shows one popular list and its companies. On resume the fragment gets or creates its
 * ValreLioSubscription, which calls back updateTitle with the list model and then
 * companiesReceived with the rows or companiesError. The views are looked up once in
 * onCreateViewGuarded. The companies list held here backs both the adapter's labels and the row
 * taps, so a tap at position n opens the contract of companies[n].
 */
package atws.impact.list

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import app.contract.select.ContractSelectedParcelable
import app.navigation.NavigationHub
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import contracts.QuotePersistentItem
import control.Record
import valrelio.ValreLioDataModel
import valrelio.ValreLioHeaderViews
import valrelio.ValreLioSubscription

/**
 * A popular list (its id is the last segment of the "atws.impact.web.relativeurl" argument): the list's header
 * (ValreLioHeaderViews) and a row per company; a tap opens the company's contract details. ValreLioSubscription
 * loads the list and hands it here.
 */
class ValreLioFragment : BaseFragment<ValreLioSubscription>() {

    private var header: ValreLioHeaderViews? = null
    private var listView: ListView? = null
    private var message: TextView? = null
    /**
     * Starts empty and is replaced as a whole by companiesReceived, so taps always index the list
     * the current adapter was built from.
     */
    private var companies: List<Record> = listOf()

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg params: Any?) = ValreLioSubscription(key)

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.impact_valrelio_fragment, container, false).also { view ->
            header = ValreLioHeaderViews(view).apply { setBackListener { activity?.onBackPressed() } }
            listView = view.findViewById<ListView>(R.id.instruments_list).apply {
                // The position comes from the adapter built over companies, which keeps the row
                // and the record in step.
                setOnItemClickListener { _, _, position, _ -> openContractDetails(companies[position]) }
            }
            message = view.findViewById(R.id.message_text)
        }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        getOrCreateSubscription()
    }

    fun updateTitle(model: ValreLioDataModel) {
        header?.bind(model)
    }

    fun companiesReceived(records: ArrayList<Record>) {
        // Rows that arrive before the list view exists are dropped, not kept for later.
        val list = listView ?: return
        // A copy of the records, so later changes to the caller's list don't shift the rows under
        // a tap.
        companies = ArrayList(records)
        message?.visibility = View.GONE
        // Each label is the symbol and the company name, with a missing part read as empty and the
        // result trimmed: symbol IBM with a null name gives "IBM".
        list.adapter = ArrayAdapter(list.context, android.R.layout.simple_list_item_1, companies.map { "${it.symbol() ?: ""} ${it.companyName() ?: ""}".trim() })
    }

    fun companiesError() {
        message?.visibility = View.VISIBLE
    }

    private fun openContractDetails(record: Record) {
        val context = activity ?: return
        // The contract is identified by the record's conid and exchange, wrapped as the parcel
        // that the chart screen reads from its intent.
        val item = QuotePersistentItem(record.conidExchange())
        context.startActivity(Intent(context, NavigationHub.getLaunchIntents().chartClass)
            .putExtra("atws.contractdetails.data", ContractSelectedParcelable(item)))
    }
}
