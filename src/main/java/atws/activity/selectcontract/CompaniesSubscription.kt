/*
 * Requests contract details through ConnectionController and turns the stock-type entries into
 * Record objects, which it caches for the life of the subscription. loadCompanies either sends
 * that request or hands the cached list to the attached SwapHoldingsActivity. Both callbacks
 * switch to the UI thread before they touch the cache or the activity. Attaching a new activity
 * delivers any cached list again, and unsubscribe drops the cache so the next subscribe fetches
 * again.
 */
package atws.activity.selectcontract

import android.app.Activity
import atws.shared.activity.base.ActivityHost
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.BaseTwsPlatform
import app.contracts.ConidExchange
import app.contracts.ContractDetailsCallbacks
import app.contracts.SecType
import control.ConnectionController
import control.Record
import messages.FixMessage
import org.json.JSONObject
import java.util.ArrayList

class CompaniesSubscription(key: BaseSubscription.SubscriptionKey) : ActivityHost(key) {

    /**
     * Null means not loaded yet; each response sets a fresh list, so an empty list still counts as
     * loaded.
     */
    private var companies: ArrayList<Record>? = null

    private val contractsKey = "contracts"
    private val conidExKey = "conidEx"
    private val symbolKey = "symbol"
    private val descriptionKey = "description"
    private val secTypeKey = "secType"

    fun loadCompanies() {

        if (companies == null) {

            val listener = object : ContractDetailsCallbacks.Listener {

                override fun onDetailsReceived(json: JSONObject?, msg: FixMessage?) {

                    BaseTwsPlatform.runOnUiThread {
                        // A new list is built even when json is null or has no contracts array,
                        // and in that case the activity receives an empty list.
                        companies = ArrayList()

                        val contracts = json?.optJSONArray(contractsKey)

                        contracts?.let { array ->

                            for (i in 0 until array.length()) {

                                val contract = array.optJSONObject(i)

                                // Only stock contracts are offered as companies
                                if (contract != null && SecType.fromCode(contract.optString(secTypeKey)).isStockType()) {
                                    // Each kept entry yields one Record keyed by its conidEx
                                    // string, with symbol and description copied from the same
                                    // JSON object; a missing field gets optString's default.
                                    val conidEx = ConnectionController.getInstance().createRecord(ConidExchange(contract.optString(conidExKey)))

                                    conidEx.setSymbol(contract.optString(symbolKey))
                                    conidEx.setDescription(contract.optString(descriptionKey))

                                    companies!!.add(conidEx)
                                }
                            }
                        }

                        val act = activity() as SwapHoldingsActivity?
                        act?.companiesReceived(companies!!)
                    }
                }

                override fun onMessage(msg: String?) {
                    BaseTwsPlatform.runOnUiThread {
                        val act = activity() as SwapHoldingsActivity?
                        act?.companiesError()

                        // This only empties an existing list, so after an earlier success a later
                        // loadCompanies call delivers an empty list instead of sending a new
                        // request.
                        companies?.clear()
                    }
                }
            }

            ConnectionController.getInstance().sendRequest(listener)
        } else {
            val act = activity() as SwapHoldingsActivity?
            act?.companiesReceived(companies!!)
        }

    }

    override fun onActivityAttached(act: Activity?) {
        super.onActivityAttached(act)

        companies?.let {
            if (act is SwapHoldingsActivity) {
                act.companiesReceived(it)
            }
        }
    }

    override fun subscribe() {
        loadCompanies()
    }

    override fun unsubscribe() {
        companies = null
    }
}

/** The swap holdings screen names its subscription by the screen: it is the companies subscription. */
typealias SwapHoldingsSubscription = CompaniesSubscription
