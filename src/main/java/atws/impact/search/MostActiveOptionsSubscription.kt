/*
 * Requests a most-active options contract list and hands it to a bound MostActiveFragment.
 * subscribe sends either a web-driven request or an expiry-type filter request, depending on
 * isTws, and keeps the returned id. ContractsResponseHandler then calls onInstrumentsReceived or
 * onError. Both store their result through instruments2, which clears the id and refreshes any
 * bound fragment. Binding a fragment pushes the current list and error flag at once, so a fragment
 * bound after the response still sees the result.
 */
package atws.impact.search

import android.app.Activity
import atws.activity.base.ActivityHost
import atws.activity.base.BaseActivity
import atws.impact.explore.ExploreTopDialects
import atws.shared.activity.base.BaseSubscription
import app.bridge.SubscriptionKeys
import app.contracts.ExpiryTypeFilterV
import control.ConnectionController
import org.json.JSONObject
import messages.BaseRequest
import melneno.WebDrivenRequest

class MostActiveOptionsSubscription(key: BaseSubscription.SubscriptionKey, private val isTws: Boolean) : BaseSubscription(key), ContractsResponseHandler.InstrumentsListener {

    private var subscriptionId: String? = null

    override fun subscribe() {
        val request: BaseRequest = if (isTws) {
            WebDrivenRequest(ExploreTopDialects.MOST_ACTIVE_OPTIONS.codeName())
        } else {
            ExpiryTypeFilterV.createFilter()
        }
        // The id is what unsubscribe later passes to sendFyi. It becomes null again once a
        // response or an error arrives, and after that unsubscribe sends nothing.
        subscriptionId = ConnectionController.getInstance().sendMessage(request, ContractsResponseHandler(this))
    }

    override fun unsubscribe() {
        subscriptionId?.let { ConnectionController.getInstance().sendFyi(it) }
        subscriptionId = null
    }

    override fun onInstrumentsReceived(instruments: ArrayList<ContractSearchItem>) {
        // A success clears any earlier error, so the fragment receives the list with the flag
        // false.
        isError = false
        instruments2 = instruments
    }

    override fun onError(reason: String?) {
        logger().err("onInstrumentsReceivedFailure(reason = $reason)")
        // On failure the list is dropped, and the fragment receives null with the error flag set.
        isError = true
        instruments2 = null
    }

    private var isError = false

    private var instruments: ArrayList<ContractSearchItem>? = null

    override fun attachFragment(fragmentProxy: ActivityHost) {
        super.attachFragment(fragmentProxy)
    }

    override fun bindFragment(fragmentProxy: ActivityHost) {
        super.bindFragment(fragmentProxy)
        // Pushes the state held so far. Before any response arrives, the fragment gets a null list
        // and false.
        updateFragment(fragmentProxy)
    }

    /**
     * The bound fragment must be a MostActiveFragment, or the cast fails.
     */
    private fun updateFragment(fragmentProxy: ActivityHost) {
        (fragmentProxy.fragment as MostActiveFragment).setInstruments(instruments, isError)
    }

    // Setting the list clears the request id and pushes the list to the bound fragment, if any
    private var instruments2: ArrayList<ContractSearchItem>?
        get() = instruments
        set(value) {
            subscriptionId = null
            instruments = value
            // Only a currently bound fragment is updated. Otherwise the value waits in the field
            // until bindFragment pushes it.
            fragment?.let { updateFragment(it) }
        }

    open fun onBindActivity(activity: BaseActivity<*>?) = Unit

    /**
     * Only forwards to the overridable hook. A non-null activity that is not a BaseActivity fails
     * the cast.
     */
    override fun bindActivity(activity: Activity?) {
        onBindActivity(activity as BaseActivity<*>?)
    }

    open fun onUnbindActivity(activity: BaseActivity<*>?) = Unit

    override fun unbindActivity(activity: Activity?) {
        onUnbindActivity(activity as BaseActivity<*>?)
    }

    override fun loggerName(): String {
        return "MostActiveOptionsSubscription"
    }

    /**
     * Parses one contract entry. conidEx is required, and getString throws if it is missing. The
     * other fields fall back to optString's empty-string default.
     */
    class ContractSearchItem(jsonData: JSONObject) {
        val conidEx: String = jsonData.getString("conidEx")
        val symbol = jsonData.optString("symbol")
        val description = jsonData.optString("description")
        val secType = jsonData.optString("secType")
    }

    init {
        SubscriptionKeys.register(this)
    }
}
