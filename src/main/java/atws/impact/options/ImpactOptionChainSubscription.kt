/*
 * Runs an option chain screen for one underlying, optionally rolling an existing contract. When a
 * fragment host arrives, the listener runs at once if the subscription is active; otherwise it
 * waits for onResume. It creates the underlying record, resolves the exchange and asks
 * OptionChainDataModel for expirations. ExpirationsCallback then picks an expiry, and selectExpiry
 * loads that expiry's OptionChainPage. When the page loads, strikes and currency are filled, rows
 * are rebuilt by reloadStrikes and the option record is pointed at the last strike. Chosen legs
 * live in an ordered map of at most six entries, which requestComboIdentifier sends to the server
 * before the fragment shows a multi-leg sheet.
 */
package atws.impact.options

import android.os.Bundle
import atws.activity.base.ActivityHost
import atws.activity.quotes.QuotesSubscription2
import atws.shared.activity.base.ActivityHost.ActivityHandler
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.BaseTwsPlatform
import atws.shared.options.OptionsUtils
import atws.shared.persistent.AppConfig
import atws.shared.persistent.UserPersistentStorage
import atws.shared.util.ResultCallback
import contracts.QuotePersistentItem
import control.ConnectionController
import control.Record
import app.marketdata.IntFlags
import app.marketdata.MarketDataField
import app.contracts.ConidExchange
import app.contracts.ConidExchange.Leg
import app.contracts.SecType
import optionchain.ComboIdentifier
import optionchain.ComboIdentifierCallback
import optionchain.ComboLegsRequest
import optionchain.OptionChainCallback
import optionchain.OptionChainDataModel
import optionchain.OptionChainPage
import optionchain.OptionContract
import optionchain.OptionExpiration
import records.OrderTypeSupplier
import records.RecordUpdatable
import text.StringUtils
import utils.Logger2
import java.util.concurrent.atomic.AtomicReference

/**
 * Subscription for options chain.
 */
class ImpactOptionChainSubscription(key: BaseSubscription.SubscriptionKey, name: String?, private val startParams: OptionsUtils.ComboWebAppStartParamsWithFlag) : QuotesSubscription2(key, name) {

    // Specific conid context values.
    private var conidEx: ConidExchange? = startParams.underlyingConid
    /**
     * Side whose conids become rows; reloadStrikes may override it with conidSide or paramSide.
     */
    private var side: Side = Side.CALL
    var mode: Mode = Mode.BUY
    private var selectedExpiry: OptionExpiration? = null
    private var underlyingSymbol: String? = null
    private var exchange: String? = null
    private var currency: String? = null
    private var expirations: List<OptionExpiration> = listOf()
    private var strikes: List<OptionContract> = listOf()

    /**
     * Insertion order keeps legs in the order the user picked them; toggleSelection caps the map
     * at six keys.
     */
    private var selections = LinkedHashMap<ConidExchange, Selection>()
    private var chainData: OptionChainDataModel? = null

    /**
     * Page currently loaded or loading; selectExpiry compares against it to skip refetching, and
     * the fail callback uses it to drop stale failures.
     */
    private var contractsData: OptionChainPage? = null

    private var underlyingRecord: Record? = null
    private var optionRecord: Record? = null

    /**
     * strikeRow is the row whose conid equals the contract to roll; optionRecordRow is the row
     * matching conidEx; both are rebuilt on every reloadStrikes.
     */
    private var strikeRow: Row? = null
    private var optionRecordRow: Row? = null

    private var paramSide: Side? = null
    private var conidSide: Side? = null

    /**
     * Returns null whenever a conid is already set; otherwise returns the "exch" value saved in
     * chain settings for the underlying symbol, which changeExchange writes.
     */
    fun resolveExchange(): String? {
        if (conidEx != null) {
            return null
        }
        val symbol = underlyingSymbol
        return UserPersistentStorage.getInstance()?.let { storage ->
            symbol?.let { storage.getChainSettingsByUnderlying(it)["exch"] as String? }
        }
    }

    /**
     * change is true after a new expiry page loads and false from setSide. Side resolves as
     * conidSide (only when change), then paramSide, then the current side, so a found contract to
     * roll keeps its side.
     */
    fun reloadStrikes(change: Boolean = false) {
        val quotesPage = pageTracker().currentPage
        quotesPage.clearRows()
        strikeRow = null
        optionRecordRow = null
        startParams.contractToRoll?.let {
            paramSide = findSideForConid(it.first)
        }
        conidEx?.let {
            if (change) {
                conidSide = findSideForConid(it)
            }
        }
        side = paramSide ?: side
        if (change) {
            side = conidSide ?: side
        }
        // Strikes with an empty conid for the chosen side get no row, so row positions match the
        // count from countStrikesBelow rather than indexes into strikes.
        for (strike in strikes) {
            val isStrikeConid = matchesConid(strike, startParams.contractToRoll?.first, side)
            val isOptionConid = matchesConid(strike, conidEx, side)
            val strikeCode = when (side) {
                Side.CALL -> strike.callConid
                Side.PUT -> strike.putConid
            }
            if (StringUtils.isNotEmpty(strikeCode)) {
                val conid = ConidExchange(strikeCode)
                val row = Row(strike.strike(), StringUtils.notNull(currency), conid)
                if (isStrikeConid) {
                    strikeRow = row
                }
                if (isOptionConid) {
                    optionRecordRow = row
                }
                // If the row is already selected, transfer the pinned state if the side is changed
                row.pinned = selections.containsKey(conid)
                quotesPage.append(row)
            }
        }
        (activityHost as ImpactOptionChainFragment?)?.reloadContracts(change)
    }

    /**
     * Only the conid parts are compared and exchanges are ignored, so a conid with a different
     * exchange still matches its strike.
     */
    fun matchesConid(contract: OptionContract, conidEx: ConidExchange?, side: Side): Boolean {
        if (conidEx == null) return false
        val conid = when (side) {
            Side.CALL -> ConidExchange(contract.callConid).conid
            Side.PUT -> ConidExchange(contract.putConid).conid
        }
        return conid == conidEx.conid
    }

    /**
     * Underlying updates are posted through the platform before reaching the fragment, whereas
     * option record updates below are handed over directly.
     */
    private val onUnderlyingRecord = RecordUpdatable {
        BaseTwsPlatform.post {
            (activityHost as ImpactOptionChainFragment?)?.updateFromRecord(it)
        }
    }

    /**
     * Receives underlying record updates once fragmentListener sets the record; onResume and
     * onPause attach it to and detach it from underlyingRecord.
     */
    private val underlyingSubscription = OrderTypeSupplier(
        null,
        IntFlags(
            MarketDataField.FIELD_14,
            MarketDataField.FIELD_19,
            MarketDataField.FIELD_0,
            MarketDataField.FIELD_2,
            MarketDataField.FIELD_31,
            MarketDataField.FIELD_43,
            MarketDataField.FIELD_44,
            MarketDataField.FIELD_7,
            MarketDataField.FIELD_30,
            MarketDataField.FIELD_34,
            MarketDataField.FIELD_36,
            MarketDataField.FIELD_79,
            MarketDataField.FIELD_88,
            MarketDataField.FIELD_80,
            MarketDataField.FIELD_102,
            MarketDataField.FIELD_10,
            MarketDataField.FIELD_478,
            MarketDataField.FIELD_578
        )
    )

    private val onOptionRecord = RecordUpdatable {
        (activityHost as ImpactOptionChainFragment?)?.updateFromOptionRecord(it)
    }

    /**
     * Attached to optionRecord, which setOptionRecord moves to the last strike of each loaded
     * page.
     */
    private val optionSubscription = OrderTypeSupplier(
        null,
        IntFlags(
            MarketDataField.FIELD_572,
            MarketDataField.FIELD_573,
            MarketDataField.FIELD_586
        )
    )

    /**
     * Shown when an expiration load starts and hidden on both outcomes of ExpirationsCallback.
     */
    val loadingIndicator = ActivityHandler(true)

    override fun shouldSubscribeInvisible(): Boolean = false

    /**
     * Failure is only logged. On success the sheet opens on the UI thread with a quantity taken
     * from the roll contract's second value, or 1 when nothing is being rolled.
     */
    fun requestComboIdentifier(comboLegs: List<Leg>, displayMode: ComboDisplayMode) {
        val request = ComboLegsRequest.of(comboLegs)
        ConnectionController.getInstance().sendWithCallback(request, object : ComboIdentifierCallback {
            override fun onFail(reason: String) {
                logger().err(".requestComboIdentifier.IOptionChainComboIdentifierProcessor.fail Option chain combo identifier request failed. Reason: $reason")
            }

            override fun onComboIdentifier(comboIdentifier: ComboIdentifier) {
                runOnUiThread {
                    (activityHost as ImpactOptionChainFragment?)?.let {
                            fragment ->
                        fragment.displayMultiLegOptionDetailBottomSheet(comboIdentifier, comboLegs, displayMode, startParams.contractToRoll?.second?.toInt() ?: 1)
                    } ?: logger().err(".requestComboIdentifier.IOptionChainComboIdentifierProcessor.onComboIdentifier ImpactOptionChainFragment is null at onComboIdentifier call.")
                }
            }
        })
    }

    // Load and preselect expiration if available
    fun requestExpirations(exchange: String?) {
        // Without an active subscription nothing is loaded and the fragment is not notified.
        if (isSubscribed.not()) {
            logger().err(".requestExpirations failed due subscription is not subscribed")
            return
        }

        // Load only when exchange changes
        if (!StringUtils.isEmpty(exchange) || chainData == null) {
            // Create chain data
            loadingIndicator.show()
            val contractToRoll = startParams.contractToRoll
            val symbol = contractToRoll?.first?.symbol ?: underlyingSymbol
            // The conid is passed only when its exchange equals the requested one, so switching
            // exchange drops it. The load flag is true only when rolling a contract.
            chainData = OptionChainDataModel(symbol, if (StringUtils.equals(conidEx?.exchange, exchange)) conidEx?.toString() else null, SecType.OPTIONS.code, exchange).apply {
                load(contractToRoll != null, ExpirationsCallback())
            }
            return // callback will call onExpirationsLoaded
        }
        // Reached only with an empty exchange and existing chain data, so the cached expirations
        // are reused synchronously with no network call.
        expirations = chainData!!.expirations()

        if (expirations.isNotEmpty()) {
            // Reset selected
            selectExpiry(resolveExpiry())
        }
        (activityHost as ImpactOptionChainFragment?)?.onExpirationsLoaded(expirations, selectedExpiry, chainData!!)
    }

    /**
     * The argument is compared with strike prices, not conids. Strikes must be ascending because
     * the loop stops at the first larger strike. Example: strikes 10, 15 and 20 with no put at 15,
     * side PUT and argument 17 give 1.
     */
    fun countStrikesBelow(conid: Double): Int {
        var count = 0
        for (strike in strikes) {
            val strikeNum = strike.strikeNum()
            if (!(strikeNum.toDouble() <= conid)) {
                break
            }
            val strikeConid = when (side) {
                Side.CALL -> strike.callConid
                Side.PUT -> strike.putConid
            }
            if (StringUtils.isNotEmpty(strikeConid)) {
                count++
            }
        }
        return count
    }

    /**
     * True only when no contract is being rolled and hide weeklies is on; then unavailable
     * expiries are avoided.
     */
    fun useSavedExpiry(): Boolean {
        return startParams.contractToRoll == null &&
                AppConfig.INSTANCE.isHideWeeklies
    }

    /**
     * Takes the page at the same index as the expiry in expirations, so chainData.pages must be
     * listed in the same order.
     */
    fun selectExpiry(expiry: OptionExpiration?) {
        selectedExpiry = expiry
        if (expiry != null) {
            val pages = chainData!!.pages
            val index = expirations.indexOfFirst { exp -> exp.key == expiry.key }
            val page = pages[index]
            // Reselecting the loaded page only refreshes the fragment's contracts.
            if (page != contractsData) {
                (activityHost as ImpactOptionChainFragment?)?.showProgressBar()
                contractsData = page
                contractsData!!.load(object : OptionChainCallback {
                    override fun onFail(text: String) {
                        Logger2.error("fail: $text")
                        runOnUiThread {
                            // A failure from a page that is no longer current leaves state and the
                            // progress bar alone.
                            if (contractsData == page) {
                                contractsData = null
                                (activityHost as ImpactOptionChainFragment?)?.hideProgressBar()
                            }
                        }
                    }

                    override fun onSuccess() {
                        runOnUiThread {
                            // Rows are rebuilt with change set to true so conidSide is recomputed
                            // for the new strikes before the option record is moved.
                            strikes = page.contractsData()
                            currency = page.currency

                            reloadStrikes(true)
                            setOptionRecord()
                        }
                    }
                })
            } else {
                (activityHost as ImpactOptionChainFragment?)?.reloadContracts(false)
            }
        }
    }

    /**
     * Expects a non-empty list, which both callers check. If every expiry is unavailable, or
     * weeklies are not hidden, the first one is returned.
     */
    fun getDefaultExpiry(): OptionExpiration {
        if (useSavedExpiry()) {
            expirations.forEach {
                    expiration ->
                if (expiration.isAvailable) return expiration
            }
        }
        return expirations[0]
    }

    /**
     * Priority is the current selection, then the model's selected expiry found by equality, then
     * the default. Example: with weeklies hidden and an unavailable selection, the first available
     * expiry replaces it.
     */
    private fun resolveExpiry(): OptionExpiration {
        var expiry = selectedExpiry ?: chainData!!.selectedExpiry?.let {
            expirations[expirations.indexOfFirst { it1 -> it1 == chainData!!.selectedExpiry }]
        } ?: getDefaultExpiry()
        if (!expiry.isAvailable && useSavedExpiry()) {
            expiry = getDefaultExpiry()
        }
        return expiry
    }

    fun hasUnavailableExpiry(): Boolean {
        for (expiration in expirations) {
            if (!expiration.isAvailable) return true
        }
        return false
    }

    fun getStrikeRow() = strikeRow

    fun getOptionRecordRow() = optionRecordRow

    /**
     * A new leg gets the current mode and quantity 1; once six legs exist, further additions are
     * ignored, and a second toggle removes the leg.
     */
    fun toggleSelection(conidEx: ConidExchange) {
        if (!selections.containsKey(conidEx)) {
            if (selections.keys.size < 6) {
                selections[conidEx] = Selection(mode, 1)
            }
        } else {
            selections.remove(conidEx)
        }
    }

    /**
     * Quantities for conids that are not selected are ignored.
     */
    fun updateQuantity(conidEx: ConidExchange, quantity: Int) {
        if (selections.containsKey(conidEx)) {
            selections[conidEx]!!.quantity = quantity
        }
    }

    /**
     * Hands out the live map, so callers' changes affect the stored selections.
     */
    fun getSelections(): HashMap<ConidExchange, Selection> {
        return selections
    }

    fun getSelection(conidEx: ConidExchange): Selection? {
        return selections[conidEx]
    }

    fun clearSelections() {
        selections.clear()
    }

    /**
     * Quote row keyed by an option conid, carrying the strike text and the page currency shown for
     * it.
     */
    class Row(val strike: String, val currency: String, conidEx: ConidExchange) : QuotePersistentItem(conidEx) {
        fun strike() = strike

        override fun currency() = currency
    }

    enum class ComboDisplayMode {
        RE_INITIALIZE_CURRENT,
        NEW_MULTI_LEG,
        ROLL_OVER
    }

    enum class Mode {
        BUY,
        SELL
    }

    /**
     * Mode is fixed when the leg is added; a later change to mode leaves existing legs as they
     * were.
     */
    class Selection(val mode: Mode, var quantity: Int)

    enum class Side {
        CALL,
        PUT
    }

    /**
     * Read by the next reloadStrikes(true), which finds its side and row.
     */
    fun setConidEx(
        conidEx: ConidExchange?
    ) {
        this.conidEx = conidEx
    }

    fun setConidSide(conidSide: Side?) {
        this.conidSide = conidSide
    }

    override fun loggerName() = "ImpactOptionChainSubscription"

    override fun createPageTracker(accountId: String?) = ImpactOptionChainStub(accountId)

    /**
     * With chain data present, requestExpirations(null) reuses cached expirations, so
     * resolveExpiry falls back to the model's selection or the default.
     */
    fun resetSelection() {
        selectedExpiry = null
        clearSelections()
        (activityHost as ImpactOptionChainFragment?)?.updateSelectedCount()
        requestExpirations(null)
    }

    /**
     * Uses the last strike's call conid, or its put conid if the call is empty. An empty strikes
     * list makes last() throw NoSuchElementException, which is caught and logged.
     */
    fun setOptionRecord() {
        try {
            var code = strikes.last().callConid
            if (StringUtils.isEmpty(code)) {
                code = strikes.last().putConid
            }
            if (StringUtils.isNotEmpty(code)) {
                val conidExchange = ConidExchange(code)
                ConnectionController.getInstance().createRecord(conidExchange)?.also {
                    // The listener moves only when the record changes, so it is never attached
                    // twice to the same record.
                    if (it != optionRecord) {
                        optionRecord?.removeListener(optionSubscription, false)
                        optionRecord = it
                        optionRecord?.addListener(optionSubscription, false)
                    }
                }
            }
        } catch (e: NoSuchElementException) {
            logger().err(".setOptionRecord: No elements in contract, cannot subscribe to market opening time")
        }
    }

    fun getSide() = side

    /**
     * Rebuilds rows with change set to false, so conidSide does not override the new side.
     */
    fun setSide(side: Side) {
        this.side = side
        reloadStrikes()
    }

    /**
     * Call conids are checked before put conids at each strike, and the first match wins; null
     * means the conid is not in the loaded strikes.
     */
    fun findSideForConid(conid: ConidExchange): Side? {
        for (strike in strikes) {
            if (ConidExchange(strike.callConid).conid == conid.conid) {
                return Side.CALL
            }
            if (ConidExchange(strike.putConid).conid == conid.conid) {
                return Side.PUT
            }
        }
        return null
    }

    /**
     * The inline require message returns from the listener, so hosts of another type are ignored
     * without an exception.
     */
    private val fragmentListener = ResultCallback<ActivityHost> {
        require (it is ImpactOptionChainFragment) {
            return@ResultCallback
        }
        underlyingSymbol = startParams.underlyingConidEx.symbol
        underlyingRecord = ConnectionController.getInstance().createRecordForConid(underlyingSymbol)
        underlyingSubscription.setListener(onUnderlyingRecord)
        underlyingSubscription.setRecord(underlyingRecord!!)
        optionSubscription.setListener(onOptionRecord)
        // optionRecord exists only after a page has loaded, so on first attach only the listener
        // is set.
        optionRecord?.let {
            optionSubscription.setRecord(it)
        }
        exchange = resolveExchange()

        requestExpirations(exchange)

        it.updateSelectedCount()
    }

    /**
     * Same exchange is a no-op. A new exchange clears the expiry and legs, reloads expirations and
     * saves it under "exch" for resolveExchange.
     */
    fun changeExchange(exch: String) {
        if (exch == exchange) {
            return
        }

        selectedExpiry = null

        clearSelections()
        (activityHost as ImpactOptionChainFragment?)?.updateSelectedCount()
        requestExpirations(exch)
        UserPersistentStorage.getInstance()?.let {
            underlyingSymbol?.let { it1 ->
                val settings = it.getChainSettingsByUnderlying(it1)
                settings["exch"] = exch
                it.saveChainSettings(it1, settings)
            }
        }
    }

    fun getConidEx() = conidEx
    fun getConidSide() = conidSide
    fun getParamSide() = paramSide

    fun getCurrency() = currency

    /**
     * Same value that ExpirationsCallback.onSuccess copies into exchange.
     */
    fun getChainExchange(): String? = chainData?.underlying

    /** Handles the result of loading the expirations. */
    inner class ExpirationsCallback : OptionChainCallback {
        /**
         * Shows dialog id 193 with the failure text on the host activity's UI thread; expirations
         * are left unchanged.
         */
        override fun onFail(text: String) {
            loadingIndicator.hide()
            logger().err(".ExpirationsCallback.fail: $text")
            activityHost?.activity?.let { activity ->
                activity.runOnUiThread {
                    val bundle = Bundle()
                    bundle.putString("fail_dialog_text_key", text)
                    activity.showDialog(193, bundle)
                }
            }
        }

        /**
         * The expiry is selected before exchange is updated and conidEx is completed, and the
         * fragment is notified last.
         */
        override fun onSuccess() {
            loadingIndicator.hide()
            (activityHost as ImpactOptionChainFragment?)?.hideProgressBar()
            expirations = chainData!!.expirations()
            if (expirations.isNotEmpty()) {
                // Reset selected
                selectExpiry(resolveExpiry())
            }
            exchange = chainData!!.underlying
            val currentConidEx = getConidEx()
            // A conid loaded without an exchange receives the chain's exchange, so later exchange
            // comparisons in requestExpirations can match.
            if (currentConidEx != null && StringUtils.isEmpty(currentConidEx.exchange)) {
                setConidEx(ConidExchange(currentConidEx.conid, exchange))
            }
            (activityHost as ImpactOptionChainFragment?)?.onExpirationsLoaded(expirations, selectedExpiry, chainData!!)
        }
    }

    fun getStartParams(): OptionsUtils.ComboWebAppStartParamsWithFlag {
        return startParams
    }

    /**
     * The deferred listener runs at most once because getAndSet clears it. It runs before the
     * listeners are attached, so the records it creates are covered.
     */
    override fun onResume() {
        super.onResume()
        pendingFragmentCallback.getAndSet(null)?.onResult(activityHost)
        underlyingRecord?.addListener(underlyingSubscription, false)
        optionRecord?.addListener(optionSubscription, false)
    }

    /**
     * Detaches both suppliers so records stop sending updates while paused.
     */
    override fun onPause() {
        super.onPause()
        underlyingRecord?.removeListener(underlyingSubscription, false)
        optionRecord?.removeListener(optionSubscription, false)
    }

    /**
     * Runs setup now when subscribed; otherwise stores it for onResume.
     */
    override fun onResult(fragment: ActivityHost) {
        super.onResult(fragment)
        if (isSubscribed) {
            fragmentListener.onResult(fragment)
            pendingFragmentCallback.set(null)
        } else {
            pendingFragmentCallback.set(fragmentListener)
        }
    }

    /**
     * Clears the update listeners before a new host is delivered; fragmentListener sets them
     * again.
     */
    override fun onPreResult(fragment: ActivityHost) {
        super.onPreResult(fragment)
        underlyingSubscription.setListener(null)
        optionSubscription.setListener(null)
    }

    /**
     * Holds the setup callback deferred while the subscription is inactive.
     */
    private val pendingFragmentCallback = AtomicReference<ResultCallback<ActivityHost>?>()
}
