/*
 * Loads trades for a chosen date range from the aggregated trade data service, caches each range's
 * result under a day-based key, and publishes the trades filtered by symbol, along with totals and
 * loading state, through LiveData. Calls to onSubscribe, onDateRangeSelected or retry lead to
 * requestTrades, which either applies a cached range or sends a request whose snapshots arrive in
 * requestListener. The final snapshot for the current key reaches applyCache, which refills trades
 * and runs recalculateFilteredTrades. Filter changes through restoreFilterState, removeSymbol and
 * clearSymbolFilter also rerun that recalculation. The three request maps track outstanding
 * requests for cancellation and feedback logging in finishPendingRequests.
 */
package atws.activity.trades.unlimited

import androidx.core.util.Pair
import androidx.lifecycle.MutableLiveData
import atws.activity.trades.dateselect.DateSelectBottomSheetDialogFragment.PreCreatedDateRange
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.BaseTwsPlatform
import app.counters.BaseOrdersSubscription
import app.orders.NormalizedKey
import app.trades.state.TradeFeedbackLogger
import control.ConnectionController
import app.resources2.ResourceStrings
import trades.FilteringField
import utils.DateUtils2
import ws.services.AggTradeDataService
import ws.services.AggTradeDataService.Trade
import ws.services.AggTradeServiceRegistry
import com.google.gson.GsonBuilder
import java.util.Calendar
import java.util.Date
import java.util.TimerTask
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Subscription that loads trades for a selected date range and filters them by symbol.
 */
class UnlimitedTradesSubscription(key: BaseSubscription.SubscriptionKey) : BaseOrdersSubscription(key) {
    companion object {
        /**
         * Range that onSubscribe uses when no range has been selected yet.
         */
        val defaultDateRange = PreCreatedDateRange.TODAY

        /**
         * Percent of pnl from (netAmount - pnl)
         */
        private fun percentOf(pnl: Double, netAmount: Double): Double {
            // The percentage is taken against the amount before the gain: pnl 50 and netAmount 250
            // give base 200 and a result of 25; a base of zero or below gives NaN.
            val base = netAmount - pnl
            return when {
                base > 0 -> pnl / base * 100
                else -> Double.NaN
            }
        }
    }

    /**
     * Cache for trades associated with date range key
     */
    private val cachesByRange = HashMap<String, TradeListCache>()

    /**
     * Receives chunks and errors from the trade service and keeps the pending-request bookkeeping
     * and the range caches up to date.
     */
    val requestListener = object : AggTradeDataService.SnapshotListener {
        override fun onError(requestId: String, from: Date, to: Date, message: String?) {
            pendingRequestIds.remove(requestId)
            requestStartTimes.remove(requestId)
            requestDays.remove(requestId)

            // ERROR is shown only once no other request is still pending.
            if (pendingRequestIds.isEmpty()) {
                executeOnUiThread { loadingStateData.value = LoadingState.ERROR }
            }

            logger().log(".requestTrades.onError message=$message")
        }

        override fun onSnapshot(
            requestId: String,
            from: Date,
            to: Date,
            listOfTrades: MutableList<Trade>,
            hasMore: Boolean,
            isLast: Boolean,
            message: String?
        ) {
            // Marks the shown range as not ready while its chunks are still arriving.
            if (currentKey == formatRangeKey(from, to)) {
                executeOnUiThread { readyData.value = false }
            }

            // Only the last chunk ends a request, so finishPendingRequests can still cancel a
            // request that is partway through.
            if (isLast) {
                pendingRequestIds.remove(requestId)
                requestStartTimes.remove(requestId)
                requestDays.remove(requestId)
            }

            // A non-null message is taken as the currency symbol for display.
            message?.let { currencySymbol = it }

            // Keys hold only formatted dates, so two requests covering the same days share one
            // cache whatever their times of day.
            val key = formatRangeKey(from, to)
            val existingCache = cachesByRange[key]
            // Later chunks are appended to the first chunk's list, and tradesNum and hasMore keep
            // the values from that first chunk.
            val cache = if (existingCache != null) {
                existingCache.trades.addAll(listOfTrades)
                existingCache
            } else {
                TradeListCache(listOfTrades, listOfTrades.size, hasMore)
            }

            cachesByRange[key] = cache

            // Snapshots for a range the user has left are still cached, so returning to that range
            // needs no new request.
            if (currentKey == key && isLast) {
                applyCache(cache)
            }
        }
    }

    /**
     * Ids of requests sent and not yet finished, removed on the last chunk, on an error, or by
     * finishPendingRequests.
     */
    private val pendingRequestIds = HashSet<String>()
    private val requestStartTimes = HashMap<String, Long>()
    /**
     * Length of each request's range in whole days, used only for feedback logging.
     */
    private val requestDays = HashMap<String, Int>()

    /**
     * Day key of the range most recently requested; snapshots whose key differs are cached but not
     * shown.
     */
    private var currentKey = ""
    private val timeoutExecutor: ScheduledExecutorService = Executors.newScheduledThreadPool(1)
    private var loadingTimeoutFuture: ScheduledFuture<*>? = null
    /**
     * Runs 8 seconds after requestTrades schedules it and only changes LOADING to
     * LOADING_LONG_LASTING; any other state is left as it is.
     */
    private val loadingTimeoutTask = object : TimerTask() {
        override fun run() {
            BaseTwsPlatform.runOnUiThread {
                if (loadingStateData.value == LoadingState.LOADING) {
                    loadingStateData.value = LoadingState.LOADING_LONG_LASTING
                }
            }
        }
    }

    /**
     * All loaded trades
     */
    private var trades = ArrayList<Trade>()

    /**
     * Filtered trades (non-null symbolFilter)
     */
    val filteredTradesData = MutableLiveData<List<Trade>>()

    /**
     * `true` indicates that not all trades are loaded
     */
    val hasMoreData = MutableLiveData<Boolean>()

    /**
     * Count of trades
     */
    val tradeCountData = MutableLiveData<Int>()

    /**
     * Currently selected predefined date range
     */
    val selectedDateRangeData = MutableLiveData<PreCreatedDateRange>()

    /**
     * Currently selected exact dates range
     */
    val datesData = MutableLiveData<Pair<Date, Date>>()

    /**
     * Sum of Profit & Loss over filtered trades
     */
    val pnlData = MutableLiveData<Double>()

    /**
     * Sum of Profit & Loss percentage over filtered trades
     */
    val pnlPercentData = MutableLiveData<Double>()

    /**
     * Set to LOADING by requestTrades, then to LOADED by applyCache or to ERROR, with
     * LOADING_LONG_LASTING possible in between.
     */
    val loadingStateData = MutableLiveData<LoadingState>()

    /**
     * `null` indicates that no filter is applied (all symbols are good)
     */
    val selectedSymbolsData = MutableLiveData<Set<String>?>()

    /**
     * `true` after cached trades are applied
     */
    val readyData = MutableLiveData<Boolean>()

    /**
     * Contract clarifications of filtered trades
     */
    val contractClarificationsData = MutableLiveData<ArrayList<String>>()

    /**
     * Chooses which empty-list text to show once trades are applied.
     */
    val loadedStateData = MutableLiveData<LoadedState>()

    /**
     * Currency symbol received with trade snapshots (default $)
     */
    var currencySymbol = "$"

    /**
     * recalculateFilteredTrades treats an empty set like null, so no symbols are filtered out at
     * first.
     */
    init {
        executeOnUiThread {
            // initially, all symbols are counted
            selectedSymbolsData.value = LinkedHashSet()
        }
    }

    /**
     * s is a JSON array of symbols as written by serializeSelectedSymbols; when s is null the
     * current filter is kept, but logging and recalculation still run.
     */
    fun restoreFilterState(s: String?) {
        if (s != null) {
            val filterPairs = GsonBuilder().create().fromJson(s, Array<String>::class.java)
            executeOnUiThread { selectedSymbolsData.value = filterPairs?.toMutableSet() }
        }

        val dates = datesData.value
        // Range length in milliseconds, logged as whole days, so 3 days and 5 hours logs as 3.
        val diffDate = if (dates?.second != null) {
            dates.second.time - (dates.first?.time ?: 0L)
        } else {
            -(dates?.first?.time ?: 0L)
        }
        TradeFeedbackLogger.logFilteringApplied((diffDate / 1000 / 60 / 60 / 24).toInt(), FilteringField.SYMBOL)
        recalculateFilteredTrades()
    }

    /**
     * Builds the filtered list, PnL sums and contract clarifications from trades, then publishes
     * them on the UI thread.
     */
    private fun recalculateFilteredTrades() {
        var pnl = 0.0
        var netAmount = 0.0
        // Only apply PnL if all trades loaded
        val selectedSymbols = selectedSymbolsData.value
        // A null or empty filter publishes the trades list itself rather than a copy.
        val filteredTrades = if (selectedSymbols.isNullOrEmpty()) {
            // Sums are taken only when every trade is loaded; otherwise the count and PnL values
            // keep the placeholders set by requestTrades.
            if (hasMoreData.value != true) {
                for (trade in trades) {
                    pnl += trade.realizedPnl
                    netAmount += trade.netAmount
                }
            }
            trades
        } else {
            val filtered = ArrayList<Trade>()
            for (trade in trades) {
                val tradeSymbol = trade.symbol
                // Trades without a symbol are left out whenever a filter is active.
                if (tradeSymbol == null) continue
                if (selectedSymbolsData.value?.contains(tradeSymbol) == false) continue

                if (hasMoreData.value != true) {
                    pnl += trade.realizedPnl
                    netAmount += trade.netAmount
                }
                filtered.add(trade)
            }
            filtered
        }

        val contractClarifications = ArrayList<String>()
        for (filteredTrade in filteredTrades) {
            filteredTrade.contractClarificationType?.let { contractClarifications.add(it) }
        }

        executeOnUiThread {
            // NO_CONTRACTS is checked first, so an empty range is not reported as a filter with no
            // matches.
            loadedStateData.value = when {
                trades.isEmpty() -> LoadedState.NO_CONTRACTS
                filteredTrades.isEmpty() -> LoadedState.NO_FILTERED_CONTRACTS
                else -> LoadedState.HAS_CONTRACTS
            }

            filteredTradesData.value = filteredTrades

            if ((hasMoreData.value != true)) {
                tradeCountData.value = filteredTrades.size
                pnlData.value = pnl
                pnlPercentData.value = percentOf(pnl, netAmount)
            }

            contractClarificationsData.value = contractClarifications
        }
    }

    fun onDateRangeSelected(dateRangeItem: PreCreatedDateRange, dates: Pair<Date, Date>) {
        executeOnUiThread { selectedDateRangeData.value = dateRangeItem }
        requestTrades(dates)
    }

    /**
     * Shows the current range again from its cache after cancelling pending requests, and returns
     * false with ERROR when that range has no cache.
     */
    fun tryApplyCache(): Boolean {
        executeOnUiThread { readyData.value = false }
        val cache = cachesByRange[currentKey]
        var isSuccess = true
        finishPendingRequests(isCancelCommand = true)
        if (cache != null) {
            applyCache(cache)
        } else {
            executeOnUiThread { loadingStateData.value = LoadingState.ERROR }
            isSuccess = false
        }
        return isSuccess
    }

    /**
     * Removes each pending command from the service and logs it as a cancel or a leave, with the
     * day span and the milliseconds since the request started.
     */
    fun finishPendingRequests(isCancelCommand: Boolean) {
        val service = AggTradeServiceRegistry.getOrCreateService("agg-trade-data") as AggTradeDataService
        val loadingPeriod = ConnectionController.getInstance().getAllocationDataHolder().isSingleAccount

        for (pendingId in pendingRequestIds) {
            service.removeCommand(pendingId)

            val key = pendingId
            val diffTime = Calendar.getInstance().timeInMillis - (requestStartTimes[pendingId] ?: 0L)
            if (isCancelCommand) {
                TradeFeedbackLogger.logCancelRequestFailed((requestDays[key] ?: 0), loadingPeriod, true, diffTime)
            } else {
                TradeFeedbackLogger.logLeaveRequestFailed((requestDays[key] ?: 0), loadingPeriod, diffTime)
            }
        }
        // Only the id set is cleared here, while the start-time and day maps keep their entries.
        pendingRequestIds.clear()
    }

    /**
     * null means no filter, the same as an empty set.
     */
    fun clearSymbolFilter() {
        executeOnUiThread { selectedSymbolsData.value = null }
        recalculateFilteredTrades()
    }

    /**
     * Writes a JSON array of the selected symbols, or null when no filter is set, in a form
     * restoreFilterState can read back.
     */
    fun serializeSelectedSymbols(): String = GsonBuilder().disableHtmlEscaping().create().toJson(selectedSymbolsData.value)

    /**
     * Distinct symbols of the loaded trades in the order they were first seen, since mutableSetOf
     * keeps insertion order.
     */
    fun serializeTradeSymbols(): String {
        val symbols = mutableSetOf<String>()
        for (trade in trades) {
            trade.symbol?.let { symbols.add(it) }
        }
        return GsonBuilder().disableHtmlEscaping().create().toJson(symbols)
    }

    private fun formatRangeKey(from: Date, to: Date): String {
        return DateUtils2.dayMonthYearFormat.format(from) + "|" + DateUtils2.dayMonthYearFormat.format(to)
    }

    override fun loggerName() = "UnlimitedTradesSubscription"
    /**
     * Accepts every filter change unconditionally.
     */
    override fun setFilter(key: NormalizedKey, filter: Boolean) = true
    /**
     * Returns null when the filter is null and true when the filter is an empty set.
     */
    fun isSymbolFilterEmpty(): Boolean? = selectedSymbolsData.value?.isEmpty()

    /**
     * Copies the cached trades into trades, so clearing trades later does not empty the cache,
     * then publishes LOADED, hasMore and ready before recalculating.
     */
    private fun applyCache(cache: TradeListCache) {
        executeOnUiThread {
            trades.clear()

            loadingStateData.value = LoadingState.LOADED

            trades.addAll(cache.trades)
            hasMoreData.value = cache.hasMore
            readyData.value = true
            recalculateFilteredTrades()
        }
    }

    /**
     * A later subscription reuses the last selected range; if getDates returns null, nothing is
     * requested.
     */
    override fun onSubscribe() {
        super.onSubscribe()
        val dateRange = selectedDateRangeData.value ?: defaultDateRange
        dateRange.getDates()?.let {
            onDateRangeSelected(dateRange, it)
        }
    }

    /**
     * Pending requests are logged as a leave, the timeout is stopped and the caches are dropped,
     * so the next subscription fetches again.
     */
    override fun onUnsubscribe() {
        finishPendingRequests(isCancelCommand = false)
        loadingTimeoutTask.cancel()
        loadingTimeoutFuture?.cancel(false)
        cachesByRange.clear()
        super.onUnsubscribe()
    }

    fun removeSymbol(title: String) {
        val filtered = selectedSymbolsData.value?.toMutableSet()
        filtered?.remove(title)
        executeOnUiThread { selectedSymbolsData.value = filtered }
        recalculateFilteredTrades()
    }

    /** Asks again for the trades of the current dates, e.g. after an error. */
    fun retry() {
        // Does nothing until some dates have been requested.
        datesData.value?.let { requestTrades(it) }
    }

    /**
     * Resets every output to a placeholder (NaN, Int.MIN_VALUE, empty lists), restarts the
     * 8-second timer, then serves the range from its cache or sends a request.
     */
    fun requestTrades(pair: Pair<Date, Date>) {
        val from = pair.first
        val to = pair.second

        executeOnUiThread {
            readyData.value = false
            loadingStateData.value = LoadingState.LOADING
            pnlData.value = Double.NaN
            pnlPercentData.value = Double.NaN
            tradeCountData.value = Int.MIN_VALUE
            filteredTradesData.value = ArrayList()
            contractClarificationsData.value = ArrayList()

            loadingTimeoutFuture?.cancel(false)
            loadingTimeoutFuture = timeoutExecutor.schedule(loadingTimeoutTask, 8000, TimeUnit.MILLISECONDS)
        }
        val key = formatRangeKey(from, to)
        // Set before the request is sent, so only snapshots for this range are applied and older
        // ranges are just cached.
        currentKey = key
        executeOnUiThread { datesData.value = pair }

        val cache = cachesByRange[key]
        if (cache != null) {
            applyCache(cache)
        } else {
            val fields = AggTradeDataService.AggTradeDataFields.allFields()
            val service = AggTradeServiceRegistry.getOrCreateService("agg-trade-data") as AggTradeDataService
            val requestId = service.requestRecentTrades(from, to, fields, requestListener)
            // With a null id nothing is tracked, and the state stays LOADING until the timer
            // switches it to LOADING_LONG_LASTING.
            if (requestId != null) {
                pendingRequestIds.add(requestId)
                val diffTime = to.time - from.time
                requestStartTimes[requestId] = Calendar.getInstance().timeInMillis
                // Days are truncated, so a range from midnight to 23:59 on the same day records 0.
                requestDays[requestId] = (diffTime / 1000 / 60 / 60 / 24).toInt()
            }
        }
    }

    /**
     * The trades list is mutable because onSnapshot appends later chunks to it.
     */
    private class TradeListCache(val trades: MutableList<Trade>, var tradesNum: Int, val hasMore: Boolean) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TradeListCache) return false

            if (trades != other.trades) return false
            if (tradesNum != other.tradesNum) return false
            if (hasMore != other.hasMore) return false

            return true
        }

        override fun hashCode(): Int {
            var result = trades.hashCode()
            result = 31 * result + tradesNum
            result = 31 * result + if (hasMore) 1 else 0
            return result
        }

        override fun toString(): String {
            return "TradeListCache(listOfTrades=$trades, tradesNum=$tradesNum, hasMore=$hasMore)"
        }
    }

    enum class LoadingState { LOADED, LOADING, LOADING_LONG_LASTING, ERROR }

    /**
     * Each emptyText is resolved once, when the enum is first initialized.
     */
    enum class LoadedState(val emptyText: String) {
        HAS_CONTRACTS(""),
        NO_FILTERED_CONTRACTS(ResourceStrings.getString(R.string.NO_TRADES_TO_SHOW_FOR_SELECTED_FILTERS)),
        NO_CONTRACTS(ResourceStrings.getString(R.string.NO_TRADES_TO_SHOW_FOR_SELECTED_DATE_RANGE))
    }
}
