/*
 * Loads a swap contract's data for display and tracks whether loading has finished. loadData waits
 * 200 ms on a java.util.Timer. It then requests a snapshot, attaches the record listener, requests
 * the contract and the order rules, and subscribes to the company logo; an 8000 ms task on the
 * same timer ends the wait. The record, portfolio, market data and order rules callbacks copy data
 * into recordData or orderRules and then call updateLoadingState. That method moves loadingState
 * from LOADING to LOADED or FAILED and calls refreshView, which subclasses supply and which can
 * run on the timer's thread.
 */
package atws.shared.orders.swap

import account.Account
import atws.shared.logos.CompanyLogoLoader
import control.ConnectionController
import control.ListenableSource
import control.MktDataAvailability
import control.MktDataChangesSet
import control.Record
import control.RecordListener
import control.RecordListener2
import app.resources2.ResourceStrings
import app.marketdata.IntFlags
import app.marketdata.MarketDataField
import app.contracts.SecType
import orders.OrderRulesCallback
import orders.OrderRulesResponse
import portfolio.PartitionFlags
import remotefileloader.CompanyLogoLoaderCallbacks
import resources.StringIds
import swap.SwapRecordData
import text.StringUtils
import utils.Logger2
import java.util.Timer
import java.util.TimerTask

/**
 * Base class which holds common logic for swap contract controllers.
 *
 * Handles records updates via `recordListener` and `portfolioListener` properties,
 * and reloads and requests order rules if necessary.
 *
 * Concrete subclasses should override `refreshView` method.
 */
abstract class SwapContractController(val conidEx: String, private val account: Account?) {

    /**
     * Filled only by a successful order rules reply and left as it was on failure; checkOrderTypes
     * treats null as a load failure.
     */
    var orderRules: OrderRulesResponse? = null

    /**
     * Set whenever the state settles: null or empty when loading succeeded, otherwise the error
     * text to show.
     */
    var statusMessage: String? = null

    /**
     * Live record for conidEx; the listeners are attached to it, and its conidEx is the id used
     * for snapshot requests.
     */
    val record: Record = ConnectionController.getInstance().createRecordForConid(conidEx)

    @JvmField
    val snapshotRecord: Record = ConnectionController.getInstance().createRecordForConid(conidEx)

    /**
     * Holds everything read from the records; the loading checks and checkOrderTypes work from it
     * rather than from the records.
     */
    val recordData = SwapRecordData()

    /**
     * Starts as LOADING and loadData resets it to LOADING; updateLoadingState changes it only
     * while it is LOADING.
     */
    var loadingState = LoadingState.LOADING

    /**
     * Set true on both success and failure of the order rules request, so it means a reply
     * arrived, not that rules exist.
     */
    private var orderRulesLoaded = false

    /**
     * True only inside the timeout task, between its check and its call to updateLoadingState, so
     * that this one call can report FAILED.
     */
    private var requestTimedOut = false

    /**
     * Makes loadContract run once per controller; it is never reset, so reload and later loadData
     * calls do not repeat the contract request.
     */
    private var contractRequested = false

    /**
     * Timer of the latest loadData; while it is non-null, that load's timeout has not run yet, and
     * reload uses this to decide on a restart.
     */
    private var timer: Timer? = null

    private val recordListener = object : RecordListener2 {
        // Requests the contract on the first update that carries a conidEx, then copies the record
        // into recordData and rechecks loading.
        override fun onRecordUpdated(r: Record, chSet: MktDataChangesSet?) {
            val conidExc = r.conidEx()
            if (!contractRequested && StringUtils.isNotEmpty(conidExc)) {
                loadContract(conidExc!!)
            }
            recordData.updateFromRecord(r)
            updateLoadingState()
        }

        // The subscription asks for the contractKey partition and the primaryFields set.
        override fun getPartitionFlags(): PartitionFlags {
            return contractKey
        }

        override fun getFlags(): IntFlags {
            return primaryFields
        }

        // Plain record callbacks take the same path, with no change set.
        override fun onRecord(record: Record) {
            onRecordUpdated(record, null)
        }
    }

    /**
     * Used when the contract is not primary-only; it receives the secondaryFields and copies only
     * prices into recordData.
     */
    private val portfolioListener = object : ListenableSource {
        override fun getRecordSource(): IntFlags {
            return secondaryFields
        }

        override fun onRecord(record: Record) {
            recordData.updatePrices(record)
            updateLoadingState()
        }
    }

    /**
     * Receives the one-off snapshot for primary-only contracts; like the portfolio listener, it
     * copies only prices.
     */
    private val marketDataListener = object : RecordListener {
        override fun onRecord(record: Record) {
            recordData.updatePrices(record)
            updateLoadingState()
        }
    }

    /**
     * Any logo load result triggers a redraw, whatever its arguments.
     */
    private val companyLogoListener = CompanyLogoLoaderCallbacks.LogoLoadCallback { _, _ ->
        refreshView()
    }

    abstract fun refreshView()

    /**
     * Called from both loadData and reload; it subscribes the listener, then asks for this
     * contract's logo in the ORIGINAL type.
     */
    private fun subscribeLogo() {
        CompanyLogoLoader.getInstance().subscribe(companyLogoListener)
        CompanyLogoLoader.getInstance().loadLogoForContract(recordData, companyLogoType)
    }

    /**
     * Cancelling the earlier timer stops that load's pending tasks, including its timeout; a fresh
     * start task and timeout task are then scheduled on a new timer.
     */
    fun loadData() {
        loadingState = LoadingState.LOADING
        timer?.cancel()
        val t = Timer()
        timer = t
        t.schedule(object : TimerTask() {
            override fun run() {
                // Everything in this task runs on the timer's background thread 200 ms after
                // loadData, not on the caller's thread.
                ConnectionController.getInstance().requestSnapshotById(record.conidEx())
                record.addListener(recordListener)

                // The record may already carry a conidEx; if so, the contract is requested here
                // instead of waiting for a listener update.
                val conidExc = record.conidEx()
                if (!contractRequested && StringUtils.isNotEmpty(conidExc)) {
                    loadContract(conidExc!!)
                }

                requestOrderRules()
                subscribeLogo()
                refreshView()
            }
        }, 200)

        // Marks the request as timed out if the data is still not loaded
        t.schedule(object : TimerTask() {
            // At 8000 ms, with order rules in but secType still null, for example, isLoaded is
            // false: the flag is raised, updateLoadingState reports FAILED and the flag is cleared
            // again.
            override fun run() {
                if (!isLoaded(true)) {
                    Logger2.log("Requesting Swap data timed out")
                    requestTimedOut = true
                }

                updateLoadingState()
                requestTimedOut = false
                // The timeout is the timer's last task, so the timer is cancelled; the field is
                // cleared only if no newer loadData has replaced this timer.
                t.cancel()
                if (timer === t) {
                    timer = null
                }
            }
        }, 8000)
    }

    /**
     * Clearing the flag first makes a new request count as pending until its reply arrives.
     */
    private fun requestOrderRules() {
        orderRulesLoaded = false
        ConnectionController.getInstance().sendOrderJson(conidEx, 'S', null, object : OrderRulesCallback {
            // A failure still counts as a reply, so loading can settle; with no stored rules,
            // checkOrderTypes then reports the load failure.
            override fun onFailure(errorString: String?) {
                orderRulesLoaded = true
                updateLoadingState()
                Logger2.log("Failed to get OrderRules for conidEx: $conidEx, error: $errorString")
            }

            override fun onSuccess(rules: OrderRulesResponse) {
                orderRules = rules
                orderRulesLoaded = true
                updateLoadingState()
            }
        })
    }

    /**
     * Primary-only contracts get a single snapshot through marketDataListener; other contracts
     * attach portfolioListener to the live record and push an update request for it.
     */
    private fun loadContract(conidEx: String) {
        contractRequested = true
        if (MktDataAvailability.isPrimaryOnly(conidEx)) {
            requestContract(conidEx)
        } else {
            record.addListener(portfolioListener, true)
            ConnectionController.getInstance().sendRecordUpdate(record)
        }
    }

    private fun requestContract(conidEx: String) {
        val mktDataAvailability = MktDataAvailability.resolve(conidEx)
        ConnectionController.getInstance().requestSnapshot(record.conidEx(), marketDataListener, mktDataAvailability)
    }

    /**
     * If the current load is still LOADING and has not timed out, the whole load restarts;
     * otherwise, if data is still missing, only the record listener is reattached. The logo is
     * subscribed in every case.
     */
    fun reload() {
        if (timer != null && loadingState == LoadingState.LOADING) {
            loadData()
        } else if (!isLoaded(false)) {
            record.addListener(recordListener)
        }
        subscribeLogo()
    }

    /**
     * Cancels the pending load tasks and detaches the record, portfolio and logo listeners.
     */
    fun unsubscribe() {
        timer?.cancel()
        record.removeListener(recordListener)
        record.removeListener(portfolioListener)
        ConnectionController.getInstance().requestSnapshotById(record.conidEx())
        CompanyLogoLoader.getInstance().unsubscribe(companyLogoListener)
    }

    fun getAccount() = account

    /** Returns an error message, or null when at least one order type is supported. */
    open fun checkOrderTypes(recordData: SwapRecordData, response: OrderRulesResponse?): String? {
        // The base version ignores recordData, which subclasses can use when they override this
        // check.
        if (response == null) {
            return ResourceStrings.getString(StringIds.swap_data_load_failed)
        }
        // A single order type whose isSwap holds is enough, even among several other types, to
        // make the result null.
        if (response.getOrderTypes(true).any { it.isSwap() }) {
            return null
        }
        return ResourceStrings.getString(StringIds.swap_no_supported_order_type)
    }

    fun updateLoadingState() {
        // Once everything is loaded, the status comes from checkOrderTypes; after a timeout it is
        // FAILED; otherwise the state stays LOADING. refreshView runs in each of these cases.
        if (loadingState == LoadingState.LOADING) {
            if (isLoaded(false)) {
                statusMessage = checkOrderTypes(recordData, orderRules)
                loadingState = if (StringUtils.isNullOrEmpty(statusMessage)) LoadingState.LOADED else LoadingState.FAILED
            } else if (requestTimedOut) {
                statusMessage = ResourceStrings.getString(StringIds.swap_data_load_failed)
                loadingState = LoadingState.FAILED
            } else {
                loadingState = LoadingState.LOADING
            }
            refreshView()
        } else {
            // After the state has settled, the next update detaches the record listener, so later
            // record updates stop reaching recordData.
            record.removeListener(recordListener)
        }
    }

    open fun isContractLoaded(logOnFail: Boolean): Boolean {
        val secType = recordData.secType
        // A null secType always fails; otherwise StringUtils.isComplete must accept both
        // underlying and companyName.
        val result = (secType != null && StringUtils.isComplete(recordData.underlying, recordData.companyName))
        if (!result && logOnFail) {
            Logger2.log("isContractLoaded: not loaded. secType=$secType, underlying=${recordData.underlying}, companyName=${recordData.companyName}")
        }
        return result
    }

    private fun isLoaded(logOnFail: Boolean): Boolean {
        val secType = recordData.secType
        // A known secType outside the fund set counts as loaded once order rules are in. Contract
        // and prices are required only when secType is null or a fund type.
        if (secType != null && !SecType.isInFundSet(secType)) {
            return isOrderRulesLoaded(logOnFail)
        }
        // The non-short-circuit and runs all three checks, so each one can log its own failure
        // when logOnFail is set.
        return isOrderRulesLoaded(logOnFail) and isContractLoaded(logOnFail) and isPricesLoaded(logOnFail)
    }

    fun isOrderRulesLoaded(logOnFail: Boolean): Boolean {
        if (!orderRulesLoaded && logOnFail) {
            Logger2.log("isOrderRulesLoaded: order rules are not loaded")
        }

        return orderRulesLoaded
    }

    private fun isPricesLoaded(logOnFail: Boolean): Boolean {
        // Fund types skip the price check; any other secType, including null, needs at least one
        // of the four prices.
        if (SecType.isFund(recordData.secType)) {
            return true
        } else {
            val isLoaded = StringUtils.hasAnyPrice(recordData.lastPrice, recordData.close, recordData.markPrice, recordData.midPrice)
            if (!isLoaded && logOnFail) {
                Logger2.log("isPricesLoaded: not loaded. " +
                        "lastPrice=${recordData.lastPrice}, close=${recordData.close}, markPrice=${recordData.markPrice}, " +
                        "midPrice=${recordData.midPrice}")
            }
            return isLoaded
        }
    }

    /**
     * updateLoadingState moves the state only out of LOADING, and only loadData sets it back to
     * LOADING.
     */
    enum class LoadingState {
        LOADING,
        LOADED,
        FAILED
    }

    companion object {

        /**
         * Fields requested by recordListener; all four secondaryFields entries are also in this
         * set.
         */
        private val primaryFields = IntFlags(
            MarketDataField.FIELD_18, MarketDataField.FIELD_45, MarketDataField.FIELD_0_ALIAS, MarketDataField.FIELD_15,
            MarketDataField.FIELD_73, MarketDataField.FIELD_10, MarketDataField.FIELD_14, MarketDataField.FIELD_17,
            MarketDataField.FIELD_0, MarketDataField.FIELD_44, MarketDataField.FIELD_100, MarketDataField.FIELD_93,
            MarketDataField.FIELD_249, MarketDataField.FIELD_478, MarketDataField.FIELD_578, MarketDataField.FIELD_615,
            MarketDataField.FIELD_616
        )

        private val secondaryFields = IntFlags(MarketDataField.FIELD_0, MarketDataField.FIELD_44, MarketDataField.FIELD_100, MarketDataField.FIELD_93)

        private val contractKey = PartitionFlags("p", "fp")

        /**
         * This is a getter rather than a stored value, so it reads companyLogoType on each call
         * and does not run before that later property is initialised.
         */
        val defaultLogoType: CompanyLogoLoader.CompanyLogoType
            get() = companyLogoType

        private val companyLogoType = CompanyLogoLoader.CompanyLogoType.ORIGINAL

        /**
         * Returns false when rd1 is null or has an empty exchangeName, even if rd2 matches;
         * otherwise the two exchange names must be the same value.
         */
        fun isSameCompany(rd1: SwapRecordData?, rd2: SwapRecordData?): Boolean {
            val exchangeName1 = rd1?.exchangeName
            return StringUtils.isNotEmpty(exchangeName1) && StringUtils.isSameValue(exchangeName1, rd2?.exchangeName)
        }
    }
}
