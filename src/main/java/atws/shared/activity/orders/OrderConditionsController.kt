/*
 * Drives the conditions row of the order screen. It keeps the order's conditions as a JSON string
 * value, decides whether the row is shown, and renders each condition as a numbered line inside
 * grouped blocks. Values arrive through applyValue, updateValue or the result of the editor opened
 * by startOrderConditionsScreen. A value that differs from the stored one goes through
 * updateRowVisibility and then rebuildConditions, which clears the list and refills it through
 * fillConditions and conditionDescription. Descriptions that still lack data start asynchronous
 * work: record subscriptions, order-rules requests per conidEx, and a currency request. Their
 * callbacks return to the UI thread and rebuild again, and release or clear must be called to
 * detach the record listeners.
 */
package atws.shared.activity.orders

import account.Account
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.content.res.AppCompatResources
import atws.activity.orders.orderconditions.AvailableConditionList
import atws.activity.orders.orderconditions.OrderCondition
import atws.activity.orders.orderconditions.OrderConditionFields
import atws.activity.orders.orderconditions.OrderConditionType
import atws.activity.orders.orderconditions.OrderConditionsFragmentParams
import atws.activity.orders.orderconditions.OrderConditionsMessage
import atws.activity.orders.orderconditions.PriceTriggerMethod
import atws.shared.app.BaseTwsPlatform
import atws.shared.persistent.OrderEntryIntro
import atws.shared.util.BaseUIUtil
import atws.shared.util.RequestCodes
import text.StringUtils
import app.contracts.SecType
import control.ConnectionController
import control.OrderEntryTelemetryManager
import control.Record
import control.RecordListener
import currency.AvailableCurrenciesDataManager
import currency.AvailableCurrenciesDataManager.AvailableCurrencyCallback
import app.resources2.ResourceStrings
import app.marketdata.MarketDataField as FieldIds
import app.marketdata.IntFlags as FieldSet
import app.navigation.NavigationHub
import orders.OrderFields
import orders.OrderRulesCallback
import orders.OrderRulesResponse
import orders.OrderRulesType
import orders.TimeInForce as OrderTimeInForce
import resources.ColorIds
import resources.DimenRes
import resources.DrawableIds
import resources.LayoutIds
import resources.StringIds
import resources.ViewIds
import utils.JsonUtils
import utils.Logger
import utils.Logger2
import utils.NumberUtils
import utils.RecordDescriber
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import java.util.TimeZone

/**
 * The holder may be null. Rules then come only through setOrderRules, and
 * startOrderConditionsScreen logs an error and opens nothing.
 */
class OrderConditionsController(
    private val row: View,
    private val orderEditProvider: OrderEntryCallbacks,
    private val holder: BaseOrderEntryDataHolder?,
    private val displayMode: DisplayMode
) : ViewAttachController(row, orderEditProvider.getActivity()) {

    /**
     * ORDER_ENTRY is editable and uses regular text sizes and resource margins. ORDER_PREVIEW uses
     * compact sizes and hides the divider. Without a holder, preview shows the row only when the
     * value holds conditions.
     */
    enum class DisplayMode {
        ORDER_ENTRY,
        ORDER_PREVIEW
    }

    /**
     * Used only as a fallback when the java.time formatting in the DATE_TIME branch throws. Its
     * time zone is reassigned on every use, so the zone of an earlier call never leaks into a
     * later one.
     */
    private val dateFormat = SimpleDateFormat("MMM dd, yyyy, h:mm a zz", Locale.getDefault())

    private val log = Logger("OrderConditionsController")

    private val conditionsView = row.findViewById<View>(ViewIds.conditionsBody)
    private val emptyConditionsView = row.findViewById<View>(ViewIds.conditionsEmpty)
    private val addButton =
        row.findViewById<View>(ViewIds.conditionsAddButton)
    private val editButton =
        row.findViewById<View>(ViewIds.conditionsEditButton)
    private val removeButton =
        row.findViewById<View>(ViewIds.conditionsRemoveButton)
    private val conditionsList =
        row.findViewById<ViewGroup>(ViewIds.conditionsList)

    private val summaryContainer =
        row.findViewById<ViewGroup>(ViewIds.conditionsSummary)
    private val titleText = row.findViewById<TextView>(ViewIds.conditionsTitle)
    private val summaryText =
        row.findViewById<TextView>(ViewIds.conditionsSummaryText)

    /**
     * Badges of other order sections that refresh re-evaluates through BadgeVisibilityUpdater.
     * Entries are nullable because a lookup may find no view.
     */
    private val sectionViews = listOf<View?>(
        row.findViewById<View>(ViewIds.orderDetailsBadge),
        row.findViewById<View>(ViewIds.securityDetailsBadge)
    )

    /**
     * Records whose listener was attached because their description was still empty. They are kept
     * here so unsubscribeRecords can detach every one of them.
     */
    private val subscribedRecords: MutableSet<Record> = mutableSetOf()

    /**
     * Rebuilds the conditions once a subscribed record delivers the data needed for its description.
     */
    private val recordListener = object : RecordListener {
        // Subscribes to the contract description plus every condition field id, spread into a
        // single array.
        override fun recordFields(): FieldSet =
            FieldSet(*arrayOf(FieldIds.CONTRACT_DESCRIPTION, *OrderConditionFields.fieldIds()))

        override fun onRecord(record: Record) {
            // Posted to the UI thread because the rebuild removes and inflates views.
            BaseTwsPlatform.runOnUi { rebuildConditions() }
        }
    }

    /**
     * The last rules passed to setOrderRules. With a holder present, rebuildConditions and
     * updateValue read holder.rulesResponse instead.
     */
    private var rulesResponse: OrderRulesResponse? = null

    /**
     * Becomes non-null on the first currency request, which stops requestAvailableCurrencies from
     * sending a second one.
     */
    private var availableCurrencyCallback: AvailableCurrencyCallback? = null

    // cache of order rules (e.g. rows from "If Last Price is ...")
    private val rulesStates = mutableMapOf<String, OrderRulesState>()

    /**
     * Only results carrying CONDITIONS_RESULT are handled. The modified flag is applied before the
     * new JSON is stored. A result without the JSON extra stores null, which clears the
     * conditions.
     */
    private val resultLauncher = orderEditProvider.createActivityLauncher(ActivityResultCallback<ActivityResult> { result ->
        if (result.resultCode == RequestCodes.CONDITIONS_RESULT) {
            val data = result.data?.extras?.getString("atws.act.order.orderData.conditions.json")
            log.log("result:: $data")
            BaseTwsPlatform.runOnUi {
                if (result.data?.extras?.getBoolean("atws.act.order.orderData.conditions.wasModified") == true) {
                    setChanged(true)
                }
                updateValue(data)
            }
        }
    })

    init {
        // The row starts hidden until updateRowVisibility decides from the rules and the value.
        row.visibility = View.GONE
        // Both buttons open the same editor. The screen itself works out whether it is adding or
        // modifying.
        addButton?.setOnClickListener { startOrderConditionsScreen() }
        editButton?.setOnClickListener { startOrderConditionsScreen() }

        // Removal only asks the provider to show its confirmation dialog; the value is not changed
        // here.
        removeButton?.setOnClickListener {
            orderEditProvider.showOrderConditionsRemoveDialog()
        }

        // Header and summary taps go through editIfAllowed, so they follow the edit-button rules
        // set in updateButtons.
        row.findViewById<View>(ViewIds.conditionsHeader)?.setOnClickListener {
            editIfAllowed()
        }
        row.findViewById<View>(ViewIds.conditionsSummaryPanel)?.setOnClickListener {
            editIfAllowed()
        }

        // The divider is shown only in ORDER_ENTRY mode and is hidden in ORDER_PREVIEW.
        BaseUIUtil.setVisible(
            row.findViewById<View>(ViewIds.conditionsDivider),
            displayMode == DisplayMode.ORDER_ENTRY
        )

        // The size is set on the paint directly: the regular size in entry mode, the compact size
        // in preview.
        titleText.paint.textSize = ResourceStrings.getDimension(
            if (displayMode == DisplayMode.ORDER_ENTRY) DimenRes.conditionsTextSize
            else DimenRes.conditionsTextSizeCompact
        ).toFloat()

        (titleText.layoutParams as ViewGroup.MarginLayoutParams).let {
            // Entry mode takes the top and bottom margins from resources, while preview uses a
            // fixed 4 dp on both sides.
            it.setMargins(
                0,
                if (displayMode == DisplayMode.ORDER_ENTRY) ResourceStrings.getDimension(DimenRes.conditionsTitleMarginTop)
                else BaseUIUtil.dpToPx(4),
                0,
                if (displayMode == DisplayMode.ORDER_ENTRY) ResourceStrings.getDimension(DimenRes.conditionsTitleMarginBottom)
                else BaseUIUtil.dpToPx(4)
            )
            // The params are assigned back so the view picks up the changed margins.
            titleText.layoutParams = it
        }

        summaryText.paint.textSize = ResourceStrings.getDimension(
            if (displayMode == DisplayMode.ORDER_ENTRY) DimenRes.conditionsSummaryTextSize
            else DimenRes.conditionsTextSizeCompact
        ).toFloat()

        (summaryText.layoutParams as ViewGroup.MarginLayoutParams).let {
            // Entry mode uses 11 dp on top and a resource margin below. Preview uses 4 dp on top
            // and no bottom margin.
            it.setMargins(
                0,
                if (displayMode == DisplayMode.ORDER_ENTRY) BaseUIUtil.dpToPx(11)
                else BaseUIUtil.dpToPx(4),
                0,
                if (displayMode == DisplayMode.ORDER_ENTRY) ResourceStrings.getDimension(DimenRes.conditionsSummaryMarginBottom)
                else 0
            )
            summaryText.layoutParams = it
        }

        // A tap on the empty placeholder opens the editor directly, without the edit-button check.
        emptyConditionsView?.setOnClickListener {
            startOrderConditionsScreen()
        }
    }

    /**
     * Only order entry can edit conditions; preview is display only.
     */
    override fun isEditable() = displayMode == DisplayMode.ORDER_ENTRY

    /**
     * Row visibility belongs to updateRowVisibility, not to the base controller.
     */
    override fun handlesVisibility() = true

    /**
     * A null order yields a null value, which clears the conditions. refresh runs first, so the
     * row is rebuilt with the current rules before the new value is compared and stored.
     */
    override fun applyValue(order: Any?) {
        val fields = (order as OrderFields?)
        val newValue = fields?.conditions()
        refresh()
        updateValue(newValue?.toString())
    }

    /**
     * Changes of order type or side never block this row. Any other rule type is left to the base
     * controller.
     */
    override fun isAllowed(type: OrderRulesType?): Boolean {
        return when (type) {
            OrderRulesType.ORDER_TYPE_CHANGE,
            OrderRulesType.SIDE_CHANGE -> true
            else -> super.isAllowed(type)
        }
    }

    /**
     * A value is valid exactly when isConditionsAllowed accepts it.
     */
    override fun isValidValue(value: Any?): Boolean {
        return isConditionsAllowed(value as String?)
    }

    /**
     * Re-reads the holder's rules. With no holder this passes null, and the row is then judged
     * without available conditions.
     */
    override fun refresh() {
        sectionViews.forEach { BadgeVisibilityUpdater.update(it) }
        setOrderRules(holder?.rulesResponse)
    }

    /**
     * A warning appears only when the value is set, is rejected by isConditionsAllowed, and parses
     * to at least one condition. It names the kind, panic or regular, and lists the order types
     * that accept that kind.
     */
    override fun getWarning(): String? {
        val value = getValue()
        val result = if (!isConditionsAllowed(value) && value != null) {
            val conditionsMessage = JsonUtils.fromJson(value, OrderConditionsMessage::class.java)
            if (conditionsMessage != null
                && conditionsMessage.details().conditions().isNotEmpty()
            ) {
                val warningMessage = ResourceStrings.getString(StringIds.conditionsWarning)
                val type = if (conditionsMessage.details().isPanicMode())
                    ResourceStrings.getString(StringIds.conditionsTitlePanic)
                else
                    ResourceStrings.getString(StringIds.conditionsTitleRegular)
                val conditions = JsonUtils.listToString(orderTypeNames(conditionsMessage.details().isPanicMode()))
                String.format(warningMessage, type, conditions)
            } else
                null
        } else {
            null
        }
        return result
    }

    override fun getValue(): String? {
        return value as String?
    }

    /**
     * Example with a holder: for a new order in simple mode whose type supports conditions, the
     * row is hidden but the holder is still told that conditions are available. A pending order
     * with an empty value is hidden, and the holder is told they are not.
     */
    fun updateRowVisibility(rulesResponse: OrderRulesResponse?) {
        val availableConditions: AvailableConditionList? = rulesResponse?.availableConditions()?.let {
            JsonUtils.fromJson(it, AvailableConditionList::class.java)
        }

        // A clear case is an empty value or a parsed message with no conditions. JSON that fails
        // to parse gives null here, which counts as not clear.
        val isClearCase = StringUtils.isEmpty(getValue())
                || getValue()?.let {
            val message = JsonUtils.fromJson(it, OrderConditionsMessage::class.java)
            message?.details()?.conditions()?.isEmpty()
        } == true

        // Starting assumption: show the row when the rules list any available conditions.
        var needToShowRow = !Logger2.isNull(availableConditions?.conditions())
        var hiddenInSimpleMode = false

        if (holder != null) {
            val condConfig = holder.getOrderType()
            // Hides the row with no order type, with no available conditions, or when the type
            // lacks support and nothing is set. An unsupported type with conditions already set
            // therefore keeps the row.
            if (condConfig == null
                || !condConfig.supportsConditions() && isClearCase
                || availableConditions == null || Logger2.isNull(availableConditions.conditions())
            ) {
                log.log("Hide Conditions Row: $condConfig, supporting state: ${availableConditions?.conditions() ?: "Conditions aren't supported"}", true)
                needToShowRow = false
            } else if (holder.isNewOrder || !isClearCase) {
                // conditions are not shown in the 'Simple' order entry mode
                if (holder.isSimpleMode()) {
                    log.log(
                        "Hide Conditions Row: OE mode \"${ if (holder.isSimpleMode()) "simple" else "complex" }\"",
                        true
                    )
                    // hiddenInSimpleMode records that only the mode hid the row, so the holder
                    // still reports conditions as available.
                    needToShowRow = false
                    hiddenInSimpleMode = true
                }
            } else {
                // pending order without conditions
                needToShowRow = false
                // Logged only with extended logging, unlike the other two hide reasons, which
                // always log.
                if (log.extLogEnabled()) {
                    log.log("Hide Conditions Row: pending order and conditions are missing")
                }
            }
        } else if (displayMode == DisplayMode.ORDER_PREVIEW) {
            // Without a data holder the row is shown in preview only when the message has conditions.
            needToShowRow = needToShowRow && !Logger2.isNull(
                getValue()?.run {
                    // A message that fails to parse yields null conditions, which keeps the row
                    // hidden.
                    JsonUtils.fromJson(this, OrderConditionsMessage::class.java)?.details()?.conditions()
                }
            )
        }
        BaseUIUtil.setVisible(row, needToShowRow)
        // The holder hears "available" when the row is shown or when only simple mode hid it.
        holder?.setConditionsAvailable(needToShowRow || hiddenInSimpleMode)
    }

    /**
     * Exactly one of the placeholder and the conditions body is visible after this call.
     */
    private fun showConditions(show: Boolean) {
        BaseUIUtil.setVisible(emptyConditionsView, !show)
        BaseUIUtil.setVisible(conditionsView, show)
    }

    /**
     * False when the layout has no conditions body view.
     */
    fun isConditionsVisible() = conditionsView != null && conditionsView.visibility == View.VISIBLE

    /** The conditions list is open: what the order screen saves as its conditions section's state. */
    fun isExpanded() = isConditionsVisible()

    /** A saved open state opens the conditions list again; a closed one leaves the view as the rules set it. */
    fun expanded(expanded: Boolean) {
        // Closed is never applied, so a saved closed state does not hide a body that updateButtons
        // opened.
        if (expanded) {
            showConditions(true)
        }
    }

    /**
     * Returns null when the rules list no descriptor for the condition's type, and fillConditions
     * then skips the row. Other conditions return subject, operator symbol and value joined by
     * spaces.
     */
    fun conditionDescription(cond: OrderCondition, conditions: AvailableConditionList?): String? {
        val conditionCode = cond.type()
        val description = conditions?.conditions()?.firstOrNull { it.type() == conditionCode }
        if (description == null) {
            log.err("No order rules descriptor for $conditionCode")
            return null
        }
        val param = cond.params()
        val conditionType = OrderConditionType.fromCode(conditionCode)

        // Instrument/Exchange (InstrumentsTraded)
        if (conditionType == OrderConditionType.INSTRUMENTS_TRADED) {
            var symbol = param.symbol() // symbol
            val secType = param.secType()
            secType?.let {
                symbol += " ${SecType.fromCode(it).getDisplayName()}"
            }
            // An empty exchange, or the literal "ANY", uses the format without a market. Any other
            // exchange is named in the text.
            return if (StringUtils.isEmpty(param.exchange())
                || StringUtils.equalsNullSafe("ANY", param.exchange())
            ) {
                String.format(ResourceStrings.getString(StringIds.instrumentTraded), symbol)
            } else
                String.format(
                    ResourceStrings.getString(StringIds.instrumentTradedOnExchange),
                    symbol,
                    param.exchange() // market name
                )
        }

        // Most values are wrapped for right-to-left display. The volume and shortable-shares
        // values are not wrapped, and unknown types give an empty value.
        val value: String? = when (conditionType) {
            OrderConditionType.CHANGE_PERCENT -> NumberUtils.toDisplayString(param.changePercent())?.let { //  change percent
                "$it${OrderConditionType.CHANGE_PERCENT.inputCellUnitString()}"
            }.run {
                BaseUIUtil.wrapForRtl(this).toString()
            }

            // Trace: on the first build the conidEx has no state, so it becomes Pending and the
            // price shows empty. fillConditions then turns Pending into Requesting and asks for
            // rules. On a reply the state becomes Loaded or Failed, and once nothing is Requesting
            // the rebuild formats the price with the contract's decimal format or the generic
            // display.
            OrderConditionType.LAST_PRICE -> run { //  last price
                val conidEx = param.conidEx()
                val lastPrice = param.price()
                val lastPriceStr = if (conidEx != null && lastPrice != null) {
                    when (val state = rulesStates[conidEx]) {
                        is OrderRulesLoaded -> {
                            state.response().getDecimalFormat().format(lastPrice).toString()
                        }

                        is OrderRulesFailed -> {
                            NumberUtils.toDisplayString(lastPrice) ?: ""
                        }

                        else -> {
                            // Pending or Requesting states are left alone, so a conidEx already in
                            // flight is not queued again.
                            if (state == null) {
                                rulesStates[conidEx] = OrderRulesPending()
                            }
                            ""
                        }
                    }
                } else {
                    ""
                }

                // The contract record's currency follows the price after a space when the record
                // has one.
                val currency = ConnectionController.instance().findRecord(param.conidEx()).currency()
                if (currency != null) {
                    "$lastPriceStr $currency"
                } else {
                    lastPriceStr
                }
            }.run {
                BaseUIUtil.wrapForRtl(this).toString()
            }

            OrderConditionType.VOLUME -> param.volume()?.toString() ?: ""

            // If the base currency is not known yet, the amount is shown without it and currencies
            // are requested. Their success callback rebuilds so the currency appears.
            OrderConditionType.DAILY_PNL -> run { //  daily p&l
                var profitAndLoss = param.dailyPnl()?.toString()
                val currency = AvailableCurrenciesDataManager.instance.baseCurrency()
                if (currency != null) {
                    profitAndLoss = profitAndLoss?.let { "$it $currency" }
                } else {
                    requestAvailableCurrencies()
                }
                profitAndLoss
            }.run {
                BaseUIUtil.wrapForRtl(this).toString()
            }

            OrderConditionType.DATE_TIME -> param.time()?.let { //  date and time
                val millis = it.toLong()
                // The time is shown in the contract's time zone from the record or snapshot,
                // falling back to the device default zone.
                val timeZoneID = orderEditProvider.getRecordOrSnapshot().getTimeZone() ?: TimeZone.getDefault().id
                val localTimeZone = TimeZone.getTimeZone(timeZoneID)
                val dateTime: String? = try {
                    val javaTimeInstant = Instant.ofEpochMilli(millis)
                    val javaTimeZone = localTimeZone.toZoneId()
                    val zdt = javaTimeInstant.atZone(javaTimeZone)

                    val ldt = zdt.toLocalDateTime()

                    val displayLocale = Locale.getDefault()

                    // Localized LONG style in the device locale. Any exception moves to the
                    // SimpleDateFormat pattern below.
                    val javaTimeFormat = DateTimeFormatter
                        .ofLocalizedDateTime(FormatStyle.LONG)
                        .withLocale(displayLocale)

                    ldt.format(javaTimeFormat)
                } catch (e: Exception) {
                    dateFormat.timeZone = localTimeZone
                    dateFormat.format(millis)
                }
                BaseUIUtil.wrapForRtl(dateTime).toString()
            } ?: ""

            // The raw cushion value gets the type's unit appended. Unlike change percent and fee
            // rate, it does not pass through NumberUtils.
            OrderConditionType.MARGIN_CUSHION -> param.marginCushion()?.let { //  margin cushion
                "$it${OrderConditionType.MARGIN_CUSHION.inputCellUnitString()}"
            }.run {
                BaseUIUtil.wrapForRtl(this).toString()
            }

            OrderConditionType.FEE_RATE -> NumberUtils.toDisplayString(param.feeRate())?.let { //  fee rate
                "$it${OrderConditionType.FEE_RATE.inputCellUnitString()}"
            }.run {
                BaseUIUtil.wrapForRtl(this).toString()
            }

            // Shows the count followed by the localized shares word, or empty when the count is
            // missing.
            OrderConditionType.SHORTABLE_SHARES -> param.shortableShares()?.let { //  shortable shares
                "$it ${ResourceStrings.getString(StringIds.shares)}"
            } ?: ""

            else -> ""
        }

        val conditionCaptionCode = conditionType.conditionCellItemHeader()
        // Contract-based types need the contract description. While it is unknown the subject is
        // empty and the record gets subscribed, so the listener rebuilds later. Last price uses
        // the trigger method's name instead of the caption, and account-level types use only the
        // caption.
        val subject: String? = when (conditionType) {
            OrderConditionType.CHANGE_PERCENT,
            OrderConditionType.VOLUME,
            OrderConditionType.FEE_RATE,
            OrderConditionType.SHORTABLE_SHARES -> contractDescription(param.conidEx())?.let {
                "$it $conditionCaptionCode"
            } ?: ""

            OrderConditionType.LAST_PRICE -> contractDescription(param.conidEx())?.let {
                "${it} ${PriceTriggerMethod.fromId(param.triggerMethod()).displayName}"
            } ?: ""

            OrderConditionType.DAILY_PNL,
            OrderConditionType.DATE_TIME,
            OrderConditionType.MARGIN_CUSHION -> conditionCaptionCode

            else -> ""
        }

        // Example: subject S, operator ">=" and value 1000 give "S ≥ 1000". A null operator leaves
        // two spaces between subject and value.
        return "$subject ${
            operatorSymbol(param.operator())
        } $value"
    }

    /**
     * Must run on a freshly cleared list, as buildConditions ensures. Rows are only appended here,
     * and the pending order-rules requests go out at the end.
     */
    fun fillConditions(cond: OrderConditionsMessage, rulesResponse: OrderRulesResponse?) {
        titleText.setText(
            if (cond.details().isPanicMode()) StringIds.conditionsTitlePanic
            else StringIds.conditionsTitleRegular
        )

        val conditionsString = if (cond.details().isAllRequired()) {
            ResourceStrings.getString(StringIds.allConditionsRequired)
        } else {
            ResourceStrings.getString(StringIds.anyConditionRequired)
        }
        val description = ResourceStrings.getString(StringIds.conditionsSummary)
        val formattedDescription = String.format(description, conditionsString)
        // The label colour covers the text before the choice, and the value colour covers the last
        // conditionsString.length characters. So this assumes the format string ends with the
        // choice. Example: a 16-character text ending in a 3-character choice gives 0–13 for the
        // label and 13–16 for the value.
        summaryText.text = SpannableStringBuilder(formattedDescription).apply {
            setSpan(
                ForegroundColorSpan(
                    BaseUIUtil.resolveColor(
                        conditionsList.context,
                        ColorIds.summaryLabel
                    )
                ),
                0, formattedDescription.length - conditionsString.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // The value span ends at the full length, so it covers the summary through its last
            // character.
            setSpan(
                ForegroundColorSpan(
                    BaseUIUtil.resolveColor(
                        conditionsList.context,
                        ColorIds.summaryValue
                    )
                ),
                formattedDescription.length - conditionsString.length,
                formattedDescription.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        val inflater = LayoutInflater.from(conditionsList.context)

        // Numbering restarts at 1 in every group.
        var index = 1
        val availableConditions = rulesResponse?.availableConditions()?.let {
            JsonUtils.fromJson(it, AvailableConditionList::class.java)
        }
        // The group that new rows are added to. It stays null until the first group opens.
        var orGroup: ViewGroup? = null

        // Starts a new group (with a separator before it, if a group exists) unless the condition joins the current one
        fun addCondition(condition: OrderCondition, appendToGroup: Boolean) {
            // An "and" condition never opens a group; it joins whichever group is current.
            if (!appendToGroup && (condition.conjunction() == null || Logger2.equalsIgnoreCase("or", condition.conjunction()))) {
                if (orGroup != null) {
                    // A separator precedes every group except the first.
                    val separator = inflater.inflate(LayoutIds.orderConditionsSeparator, null)
                    val separatorText = separator.findViewById<TextView>(ViewIds.conditionsSeparatorText)
                    separatorText.paint.textSize = ResourceStrings.getDimension(
                        if (displayMode == DisplayMode.ORDER_ENTRY) DimenRes.conditionsTextSize
                        else DimenRes.conditionsTextSizeCompact
                    ).toFloat()
                    val params = separatorText.layoutParams as ViewGroup.MarginLayoutParams
                    params.setMargins(
                        0,
                        if (displayMode == DisplayMode.ORDER_ENTRY) BaseUIUtil.dpToPx(8) else BaseUIUtil.dpToPx(4),
                        0,
                        if (displayMode == DisplayMode.ORDER_ENTRY) BaseUIUtil.dpToPx(8) else BaseUIUtil.dpToPx(4)
                    )
                    separatorText.layoutParams = params
                    conditionsList.addView(separator)
                }
                // The group background is chosen by display mode.
                val group = inflater.inflate(LayoutIds.orderConditionsGroup, null) as ViewGroup
                group.background = AppCompatResources.getDrawable(
                    inflater.context,
                    if (displayMode == DisplayMode.ORDER_ENTRY) DrawableIds.conditionsGroupBackground
                    else DrawableIds.conditionsGroupBackgroundCompact
                )
                orGroup = group
                conditionsList.addView(group)
                index = 1
            }
            // A condition without a description adds no row and does not advance the number.
            val text = conditionDescription(condition, availableConditions)
            if (text != null) {
                val conditionRow = inflater.inflate(LayoutIds.orderConditionItem, null)
                val numberText = conditionRow.findViewById<TextView>(ViewIds.conditionNumber)
                val conditionText = conditionRow.findViewById<TextView>(ViewIds.conditionText)
                val textSize = ResourceStrings.getDimension(
                    if (displayMode == DisplayMode.ORDER_ENTRY) DimenRes.conditionsTextSize
                    else DimenRes.conditionsTextSizeCompact
                ).toFloat()
                numberText.paint.textSize = textSize
                conditionText.paint.textSize = textSize
                numberText.text = "$index. "
                val builder = StringBuilder("")
                // The first row of a group has no conjunction word. Later rows show "and" only for
                // an "and" conjunction and "or" for anything else, including null.
                if (index != 1) {
                    builder.append(
                        ResourceStrings.getString(
                            if (Logger2.equalsIgnoreCase("and", condition.conjunction())) StringIds.conditionAnd
                            else StringIds.conditionOr
                        )
                    )
                    builder.append(" ")
                }
                builder.append(text)
                index++
                if (isReadOnly()) {
                    val styledText = SpannableStringBuilder(builder)
                    styledText.setSpan(StyleSpan(Typeface.ITALIC), 0, builder.length, 0)
                    conditionText.text = styledText
                } else {
                    conditionText.text = builder
                }
                // A row made while no group exists is not added.
                orGroup?.addView(conditionRow)
            }
        }

        // Trace for A(null), B(and), C(or), D(or): A is followed by an "and", so it opens group 1,
        // and B joins it as "2. and B". C and D are followed by no "and", so they go to the
        // or-list. The or-list's first entry opens group 2 after a separator, and D joins it as
        // "2. or D".
        val conditions = cond.details().conditions()
        val orConditions = mutableListOf<OrderCondition>()

        // Handle "AND" conditions and fill "OR" conditions list
        conditions.forEachIndexed { i, condition ->
            if ("and".equals(condition.conjunction(), ignoreCase = true)) {
                addCondition(condition, false)
            } else if (condition.conjunction() == null
                || "or".equals(condition.conjunction(), ignoreCase = true)
            ) {
                // True when i is the last index, so there is no next condition to check for "and".
                if (conditions.size < i + 2
                    || !"and".equals(conditions[i + 1].conjunction(), ignoreCase = true)
                ) {
                    orConditions.add(condition)
                } else {
                    addCondition(condition, false)
                }
            } else {
                // A conjunction that is neither "and" nor "or" is treated like an "or" condition.
                orConditions.add(condition)
            }
        }

        // Handle "OR" conditions
        orConditions.forEachIndexed { i, condition ->
            addCondition(condition, i != 0)
        }

        // Every conidEx left Pending by this build is marked Requesting before its rules request
        // goes out. Replies switch it to Loaded or Failed on the UI thread and then try a rebuild.
        for (entry in rulesStates) {
            if (entry.value is OrderRulesPending) {
                rulesStates[entry.key] = OrderRulesRequesting()
                ConnectionController.instance().sendOrderJson(
                    entry.key,
                    'B',
                    null as org.json.JSONObject?,
                    object : OrderRulesCallback {
                        override fun onError(err: String?) {
                            BaseTwsPlatform.runOnUi {
                                rulesStates[entry.key] = OrderRulesFailed()
                                rebuildIfRulesLoaded()
                                log.err("Failed to get OrderRules for conidEx: ${entry.key}, error: $err")
                            }
                        }

                        override fun onOrderRules(response: OrderRulesResponse) {
                            BaseTwsPlatform.runOnUi {
                                rulesStates[entry.key] = OrderRulesLoaded(response)
                                rebuildIfRulesLoaded()
                            }
                        }
                    })
            }
        }
    }

    fun release() {
        // Only the record listeners are detached here.
        unsubscribeRecords()
    }

    /**
     * ">=" and "<=" become their single-character symbols, and null becomes empty. Any other
     * operator, such as ">", is returned unchanged.
     */
    fun operatorSymbol(value: String?): String {
        return when (value) {
            ">=" -> {
                "\u2265" // ≥
            }

            "<=" -> {
                "\u2264" // ≤
            }

            null -> ""

            else -> {
                value
            }
        }
    }

    /**
     * A known description detaches the record's listener and returns the text. An empty one
     * attaches the listener and returns null, so the record's arrival triggers a rebuild.
     */
    fun contractDescription(conId: String?): String? {
        return if (conId == null) {
            null
        } else {
            val rec = ConnectionController.instance().findRecord(conId)
            val description = RecordDescriber.describe(rec)
            if (description.isNotEmpty()) {
                rec.removeListener(recordListener)
                subscribedRecords.remove(rec)
                description
            } else {
                rec.addListener(recordListener)
                subscribedRecords.add(rec)
                null
            }
        }
    }

    /**
     * From the holder's rules, keeps the order types that support conditions and allow the
     * requested kind, plus a label for additional types when flagged. The list is empty without a
     * holder or rules.
     */
    fun orderTypeNames(panicMode: Boolean): List<String> {
        return holder?.rulesResponse?.let { response ->
            response.getOrderTypes(true)
                .filter { it.supportsConditions() }
                .filter { if (panicMode) it.allowsPanicConditions() else it.allowsRegularConditions() }
                .mapNotNull { it.getToken().getDisplayName() }
                .toMutableList()
                .apply {
                    if (response.hasAdditionalOrderType()) {
                        add(
                            if (panicMode) ResourceStrings.getString(StringIds.additionalOrderTypePanic)
                            else ResourceStrings.getString(StringIds.additionalOrderTypeRegular)
                        )
                    }
                }
        } ?: emptyList()
    }

    /**
     * Holders that do not validate conditions accept everything. A message with conditions needs
     * an order type that supports them and allows its kind. Null, empty or unparseable values fall
     * to the base validation.
     */
    fun isConditionsAllowed(v: String?): Boolean {
        if (holder != null && !holder.validatesConditions()) {
            return true
        }
        val condConfig = holder?.getOrderType()
        if (v != null) {
            val conditionsMessage = JsonUtils.fromJson(v, OrderConditionsMessage::class.java)
            if (conditionsMessage != null && conditionsMessage.details().conditions().isNotEmpty()) {
                return if (condConfig != null && condConfig.supportsConditions())
                    if (conditionsMessage.details().isPanicMode())
                        condConfig.allowsPanicConditions()
                    else
                        condConfig.allowsRegularConditions()
                else false
            }
        }
        return super.isValidValue(v)
    }

    /**
     * Same as refresh.
     */
    fun reload() {
        refresh()
    }

    /**
     * Uses the holder's rules when a holder exists, otherwise the last rules passed to
     * setOrderRules. It then notifies the base controller that the content changed.
     */
    fun rebuildConditions() {
        buildConditions(if (holder != null) holder.rulesResponse else rulesResponse)
        onContentChanged()
    }

    /**
     * The list is cleared and the buttons updated even while the row is GONE. Rows are built only
     * when the row is not GONE.
     */
    fun buildConditions(rulesResponse: OrderRulesResponse?) {
        conditionsList.removeAllViews()
        val conditions = getValue()?.let {
            JsonUtils.fromJson(it, OrderConditionsMessage::class.java)
        }
        updateButtons(conditions)
        if (row.visibility == View.GONE) return
        conditions?.let {
            fillConditions(it, rulesResponse)
        }
    }

    fun clear() {
        // Clears the value, then detaches record listeners that its descriptions had subscribed.
        updateValue(null)
        unsubscribeRecords()
    }

    /**
     * Sends at most one currency request per controller. A failure is only logged, and the kept
     * callback prevents any retry.
     */
    fun requestAvailableCurrencies() {
        if (null == availableCurrencyCallback) {
            availableCurrencyCallback = object : AvailableCurrencyCallback() {
                override fun onSuccess(value: Any?) {
                    BaseTwsPlatform.runOnUi {
                        rebuildConditions()
                    }
                }

                override fun onFailure(error: String?) {
                    log.err("AvailableCurrencyCallback failed: ${error}")
                }
            }
            AvailableCurrenciesDataManager.instance.requestCurrencies(availableCurrencyCallback as AvailableCurrencyCallback)
        }
    }

    /**
     * Add and remove appear only for new orders. Edit appears for any order with conditions that
     * has a holder, is not locked, and has an order type supporting conditions. Example: an
     * unlocked pending order with conditions shows only edit. The body is only opened here, never
     * closed.
     */
    fun updateButtons(conditionsMessage: OrderConditionsMessage?) {
        val conditions = conditionsMessage?.details()?.conditions()
        val hasConditions = !Logger2.isNull(conditions)
        val isNewOrder = holder?.isNewOrder ?: false

        BaseUIUtil.setVisible(removeButton, hasConditions && isNewOrder)
        BaseUIUtil.setVisible(addButton, !hasConditions && isNewOrder)
        val orderConfig = holder?.getOrderType()
        BaseUIUtil.setVisible(
            editButton,
            hasConditions
                    && holder?.isOrderLocked() == false
                    && orderConfig != null
                    && orderConfig.supportsConditions()
        )

        BaseUIUtil.setVisible(summaryContainer, hasConditions)

        if (hasConditions) {
            showConditions(true)
        }
    }

    /**
     * Honours exactly the edit-button rules, so header and summary taps do nothing where the edit
     * button is hidden.
     */
    fun editIfAllowed() {
        if (editButton != null && editButton.visibility == View.VISIBLE) {
            startOrderConditionsScreen()
        }
    }

    fun startOrderConditionsScreen() {
        val introFeature = OrderEntryIntro.CONDITIONAL_ORDERS
        // The intro is closed and its badge hidden even when the screen then fails to open.
        introFeature.close()
        introFeature.hideNewBadge()
        if (holder == null) {
            log.err("orderDataHolder was null inside OrderConditionsController#startOrderConditionsScreen()")
            return
        }
        // Outside-trading-hours is allowed only when the time in force is PREFERRED. The code sent
        // falls back to the DEFAULT code when none is set.
        val showTifWarning = !StringUtils.objectsEqual(holder.tifType, OrderTimeInForce.PREFERRED)
        val tifString: String = holder.tifType?.code ?: OrderTimeInForce.DEFAULT.code!!
        // Requires the holder's rules to carry the available-conditions JSON.
        val ar = holder.rulesResponse?.availableConditions()!!
        val account = holder.account
        // With no account selected a dialog is shown instead. A null account, a null base currency
        // or a missing activity opens nothing.
        if (account == Account.NONE) {
            orderEditProvider.showAccountNotSelectedDialog()
        } else if (account != null) {
            val currencyId = account.baseCurrency()
            if (currencyId != null) {
                orderEditProvider.getActivity()?.let { activity ->
                    NavigationHub.startOrderCondition(
                        activity,
                        resultLauncher,
                        OrderConditionsFragmentParams(
                            orderConditionsMessageJson = getValue(),
                            availableConditionListJson = ar,
                            isConditionalCancellationAllowed = holder.getOrderType()?.allowsPanicConditions() ?: false,
                            isOutsideTradingHoursAllowed = !showTifWarning,
                            timeInForceTokenDisplayName = tifString,
                            useListAnimations = false,
                            isModifyMode = !holder.isNewOrder,
                            selectedAccountOrAllocId = account.accountId(),
                            contractConidEx = orderEditProvider.getRecordOrSnapshot()
                                .conidExch().conidEx(),
                            cancelIfSupportedOrderTypeDisplayNames = orderTypeNames(true)
                        )
                    )
                }
            }
        }
    }

    /**
     * Failed counts as finished like Loaded, so a failed request does not block the rebuild.
     * Nothing happens while any request is still Requesting.
     */
    private fun rebuildIfRulesLoaded() {
        for (v in rulesStates) {
            if (v.value is OrderRulesRequesting) {
                return
            }
        }
        rebuildConditions()
    }

    /**
     * Detaches the listener from each subscribed record and empties the set.
     */
    fun unsubscribeRecords() {
        if (subscribedRecords.isNotEmpty()) {
            val ite = subscribedRecords.iterator()
            while (ite.hasNext()) {
                ite.next().removeListener(recordListener)
            }
            subscribedRecords.clear()
        }
    }

    /**
     * Telemetry receives every value, even an unchanged one. A different value is stored, reported
     * to the rows with its old value, and then visibility and rows are recomputed. For new orders
     * the body visibility follows whether the stored conditions are non-empty, on every call.
     */
    fun updateValue(value: String?) {
        OrderEntryTelemetryManager.INSTANCE.setConditionList(value)
        if (!StringUtils.equalsNullSafe(value, getValue())) {
            val lastValue = getValue()
            setValue(value)
            getRows().onChange(lastValue, getValue())
            updateRowVisibility(if (holder != null) holder.rulesResponse else rulesResponse)
            rebuildConditions()
        }
        holder?.let {
            if (it.isNewOrder) {
                showConditions(
                    getValue()?.let { json ->
                        JsonUtils.fromJson(json, OrderConditionsMessage::class.java)
                            ?.details()
                            ?.conditions()
                            ?.run { !isEmpty() }
                    } ?: false
                )
            }
        }
    }

    /**
     * The rules are stored before visibility and rows are recomputed from them.
     */
    override fun setOrderRules(rulesResponse: OrderRulesResponse?) {
        this.rulesResponse = rulesResponse
        updateRowVisibility(rulesResponse)
        rebuildConditions()
    }
}
