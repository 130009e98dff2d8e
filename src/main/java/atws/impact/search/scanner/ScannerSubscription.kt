/*
 * Keeps one scanner's instrument list, its failure and its filter strings, and hands them to the
 * bound ScannerInstrumentsFragment. It fetches data over the connection only while subscribed.
 * onSubscribe sends an instruments stream request only when no list is cached, and a filters link
 * request only after requestFilters has set the pending flag; onUnsubscribe cancels whichever
 * request ids are still held. Network callbacks parse the JSON on their own thread, then move to
 * the UI thread, where applyResult stores the outcome and pushes it to the fragment. applyFilters
 * and resubscribe clear the cached list so the next subscribe fetches again.
 */
package atws.impact.search.scanner

import android.app.Activity
import atws.activity.base.ActivityHost
import atws.shared.activity.base.BaseSubscription
import control.ConnectionController
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import requests.FiltersRequest
import requests.InstrumentsRequest
import app.bridge.SubscriptionKeys

/**
 * Holds one scanner's instrument list or failure and pushes it to the bound fragment. It registers
 * itself with SubscriptionKeys as soon as it is built.
 */
class ScannerSubscription(key: BaseSubscription.SubscriptionKey, val m_scannerType: ScannerType) : BaseSubscription(key) {

    /**
     * Null means not loaded yet, and onSubscribe uses that to decide whether to send a new
     * instruments request.
     */
    private var instruments: Array<ScannerInstrument?>? = null
    private var failure: ScannerFailure? = null

    /**
     * Held only while an instruments request is outstanding. applyResult or onUnsubscribe clears
     * it, so a finished request is not cancelled again.
     */
    private var instrumentsRequestId: String? = null
    private var filters: Array<String>? = null
    /**
     * Set by requestFilters and cleared by either filters callback; while it is true, each
     * onSubscribe sends another filters request.
     */
    private var filtersPending: Boolean = false
    private var filtersRequestId: String? = null

    init {
        SubscriptionKeys.register(this)
    }

    class ScannerFailure(val reason: String?)

    override fun bindActivity(activity: Activity?) {
        onActivityBound(activity as ScannerInstrumentsActivity?)
    }

    override fun unbindActivity(activity: Activity?) {
        onActivityAttached(activity as ScannerInstrumentsActivity?)
    }

    override fun unbindFragment(fragmentProxy: ActivityHost) {
        super.unbindFragment(fragmentProxy)
    }

    override fun bindFragment(fragmentProxy: ActivityHost) {
        super.bindFragment(fragmentProxy)
        // A fragment that binds later still receives the last list or failure straight away.
        pushToFragment(fragmentProxy)
    }

    fun onActivityBound(activity: ScannerInstrumentsActivity?) {
    }

    fun onActivityAttached(activity: ScannerInstrumentsActivity?) {
    }

    private fun pushToFragment(host: ActivityHost) {
        val fragment = host.fragment as ScannerInstrumentsFragment
        fragment.setInstruments(instruments, failure)
    }

    fun requestFilters() {
        filtersPending = true
    }

    fun applyFilters(newFilters: Array<String>?) {
        // Equal arrays change nothing: filters [a, b] replaced by [a, b] keep the cached list. A
        // null argument always resets, even when the current filters are already null.
        if (newFilters == null || filters == null || !newFilters.contentEquals(filters)) {
            filters = newFilters
            // Clearing the list shows an empty state in the fragment now and makes the resubscribe
            // below fetch again with the new filters.
            instruments = null
            failure = null
            fragment()?.let { pushToFragment(it) }
            if (isSubscribed()) {
                resubscribe()
            }
        }
    }

    fun applyInstruments(instruments: Array<ScannerInstrument?>?) {
        applyResult(instruments, null)
    }

    fun applyResult(instruments: Array<ScannerInstrument?>?, failure: ScannerFailure?) {
        // Dropping the id means onUnsubscribe will not cancel a request that has already answered.
        instrumentsRequestId = null
        this.instruments = instruments
        this.failure = failure

        fragment()?.let { pushToFragment(it) }
    }

    override fun resubscribe() {
        // Cleared before the base resubscribe so the next onSubscribe finds no list and requests
        // one.
        instruments = null
        super.resubscribe()
    }

    override fun onSubscribe() {
        if (instruments == null) {
            // The current filters go with the request, so a filter change takes effect only
            // through a new request.
            instrumentsRequestId = ConnectionController.getInstance().sendStreamRequest(
                m_scannerType.instrumentsFixId, filters, InstrumentsCallback()
            )
        }
        if (filtersPending) {
            filtersRequestId = ConnectionController.getInstance().sendLinkRequest(
                m_scannerType.filtersFixId, FiltersCallback()
            )
        }
    }

    override fun onUnsubscribe() {
        instrumentsRequestId?.let {
            ConnectionController.getInstance().sendFyi(it)
            instrumentsRequestId = null
        }
        filtersRequestId?.let {
            ConnectionController.getInstance().sendFyi(it)
            filtersRequestId = null
        }
    }

    inner class FiltersCallback : FiltersRequest.FilterListener {
        override fun onFailure(reason: String?) {
            filtersPending = false
            logger().err("FiltersProcessor.onFail: $reason")
        }

        override fun onSuccess(filterJsonArray: JSONArray) {
            filtersPending = false
            // Parsing runs on the callback's thread; only the fragment notification is moved to
            // the UI thread.
            val parsed = parseFilters(filterJsonArray)

            runInUiThread {
                notifyFiltersLoaded(parsed)
            }
        }

        private fun parseFilters(array: JSONArray): Array<ScannerFiltersSubscription.Filter2?> {
            val result = arrayOfNulls<ScannerFiltersSubscription.Filter2>(array.length())
            var failureDetected = false

            for (i in result.indices) {
                val instrument = try {
                    ScannerFiltersSubscription.Filter2(array.getJSONObject(i))
                } catch (e: JSONException) {
                    logger().err("parseFilters(...) - Parsing a Filter instance is failed and dropped.", e)
                    failureDetected = true
                    null
                }
                result[i] = instrument
            }

            // A bad entry is logged and dropped. With three entries where the second fails, the
            // result shrinks to two; with no failures the array is returned as built, with the
            // same length as the JSON.
            return if (failureDetected) result.filterNotNull().toTypedArray() else result
        }
    }

    private fun notifyFiltersLoaded(loaded: Array<ScannerFiltersSubscription.Filter2?>?) {
        fragment()?.let {
            (it.fragment as ScannerInstrumentsFragment).onFiltersLoaded(loaded)
        }
    }

    inner class InstrumentsCallback : InstrumentsRequest.InstrumentsListener {
        override fun onFailure(reason: String?) {
            runInUiThread {
                handleInstrumentsFailure(reason)
            }
        }

        override fun onSuccess(instrumentJsonArray: JSONArray) {
            val parsed = parseInstruments(instrumentJsonArray)

            runInUiThread {
                applyInstruments(parsed)
            }
        }

        fun parseInstruments(array: JSONArray): Array<ScannerInstrument?> {
            val result = arrayOfNulls<ScannerInstrument>(array.length())
            var failureDetected = false

            for (i in result.indices) {
                val instrument = try {
                    ScannerInstrument(array.getJSONObject(i))
                } catch (e: JSONException) {
                    logger().err("parseInstruments(...) - Parsing a Instrument instance is failed and dropped.", e)
                    failureDetected = true
                    null
                }
                result[i] = instrument
            }

            return if (failureDetected) result.filterNotNull().toTypedArray() else result
        }
    }

    private fun handleInstrumentsFailure(reason: String?) {
        logger().err("onInstrumentsReceivedFailure(reason = $reason)")
        applyResult(null, ScannerFailure(reason))
    }

    /**
     * The constructor throws JSONException when conid is missing or not an int, and the parser
     * catches this for each entry separately.
     */
    class ScannerInstrument @Throws(JSONException::class) constructor(jsonData: JSONObject) {
        val conId = jsonData.getInt("conid")

        companion object
    }
}
