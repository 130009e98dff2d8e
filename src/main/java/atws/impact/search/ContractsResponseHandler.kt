/*
 * Turns a JSON reply into a list of contract search items and passes that list, or the error text,
 * to the InstrumentsListener given at construction.
 */
package atws.impact.search

import messages.FixMessage
import org.json.JSONObject
import handlers.ResponseHandler

class ContractsResponseHandler(private val processor: InstrumentsListener) : ResponseHandler() {
    override fun onError(s: String?) {
        processor.onError(s)
    }

    override fun onResponse(obj: JSONObject?, fix: FixMessage?) {
        val contracts = ArrayList<MostActiveOptionsSubscription.ContractSearchItem>()
        // A null reply object or a missing array still ends in an empty list being delivered, and
        // array entries that are not JSON objects are skipped.
        val array = obj?.optJSONArray(contractsKey)
        if (array != null) {
            val len = array.length()
            for (i in 0 until len) {
                val cb = array.optJSONObject(i)
                if (cb != null) {
                    contracts.add(MostActiveOptionsSubscription.ContractSearchItem(cb))
                }
            }
        }
        processor.onInstrumentsReceived(contracts)
    }

    /**
     * Key of the array that onResponse reads.
     */
    private val contractsKey: String? = "contracts"

    interface InstrumentsListener {
        fun onInstrumentsReceived(instruments: ArrayList<MostActiveOptionsSubscription.ContractSearchItem>)
        fun onError(msg: String?)
    }
}
