package atws.activity.orders.orderconditions

import android.text.InputFilter
import android.text.InputType
import app.resources2.ResourceStrings
import atws.app.R

/**
 * The kinds of order condition, by the key the conditions JSON and the order rules use for them.
 */
enum class OrderConditionType(val key: String, private val headerId: Int, private val unit: String) {
    LAST_PRICE("price", R.string.LAST_PRICE, ""),
    CHANGE_PERCENT("change_percent", R.string.CHANGE_PERCENT, "%"),
    VOLUME("volume", R.string.volume_header, ""),
    DAILY_PNL("daily_pnl", R.string.daily_pnl_title, ""),
    DATE_TIME("time", R.string.TIME, ""),
    MARGIN_CUSHION("margin_cushion", R.string.MARGIN_CUSHION, "%"),
    FEE_RATE("fee_rate", R.string.FEE_RATE, "%"),
    SHORTABLE_SHARES("shortable_shares", R.string.SHORTABLE_SHARES, ""),
    INSTRUMENTS_TRADED("execution", R.string.INSTRUMENT, "");

    /** Where the unit after the value comes from: a price is in the contract's currency, a PnL in the account's. */
    val conditionUnitStringSource: ConditionUnitStringSource
        get() = when (this) {
            LAST_PRICE -> ConditionUnitStringSource.RECORD_CURRENCY
            DAILY_PNL -> ConditionUnitStringSource.MARKET_DATA
            else -> ConditionUnitStringSource.NORMAL
        }

    /** The unit written after the value, e.g. "%" for percentages. */
    fun inputCellUnitString(): String = unit

    /** The kind of list row that edits a condition of this type. */
    fun itemViewType(): IConditionItem.ConditionItemType = when (this) {
        LAST_PRICE -> IConditionItem.ConditionItemType.CONDITION_CELL_PRICE
        INSTRUMENTS_TRADED -> IConditionItem.ConditionItemType.CONDITION_CELL_INSTRUMENT_TRADED
        DATE_TIME -> IConditionItem.ConditionItemType.CONDITION_CELL_DATE_TIME
        DAILY_PNL, MARGIN_CUSHION -> IConditionItem.ConditionItemType.CONDITION_CELL_USER_METRICS
        CHANGE_PERCENT, VOLUME, FEE_RATE, SHORTABLE_SHARES -> IConditionItem.ConditionItemType.CONDITION_CELL_TOOL_WITH_LABEL
    }

    /** The name of the condition as its cell header shows it. */
    fun conditionCellItemHeader(): String = ResourceStrings.getString(headerId)

    /** Whether the condition's value, the one that its input cell edits, is given. */
    fun isInputCellFilled(param: UiOrderConditionParam): Boolean = when (this) {
        LAST_PRICE -> param.price != null
        CHANGE_PERCENT -> param.changePercent != null
        VOLUME -> param.volume != null
        DAILY_PNL -> param.dailyPnl != null
        DATE_TIME -> param.date != null && param.time != null
        MARGIN_CUSHION -> param.marginCushionPercent != null
        FEE_RATE -> param.feeRatePercent != null
        SHORTABLE_SHARES -> param.shortableShares != null
        INSTRUMENTS_TRADED -> !param.tradeSymbol.isNullOrEmpty()
    }

    /** The keyboard of the input cell: whole numbers for counts, signed decimals for the rest. */
    @Suppress("UNUSED_PARAMETER")
    fun inputCellInputType(param: UiOrderConditionParam): Int = when (this) {
        VOLUME, SHORTABLE_SHARES, MARGIN_CUSHION -> InputType.TYPE_CLASS_NUMBER
        DAILY_PNL -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
        INSTRUMENTS_TRADED, DATE_TIME -> InputType.TYPE_CLASS_TEXT
        else -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
    }

    /** A margin cushion is a whole percentage, 0 to 100; other inputs take any value. */
    @Suppress("UNUSED_PARAMETER")
    fun getInputCellInputFilters(param: UiOrderConditionParam): Array<InputFilter>? =
        if (this == MARGIN_CUSHION) arrayOf(IntegerMinMaxInputFilter(0..100)) else null

    /** No hint is shown in an empty input cell. */
    @Suppress("UNUSED_PARAMETER")
    fun inputCellPlaceHolderText(param: UiOrderConditionParam): String? = null

    /**
     * Fills an empty input with the account's current value of the metric (daily PnL, margin
     * cushion, fee rate) from the cell's market data. False when the type has no such value or
     * the market data holds none yet.
     */
    fun tryPrefillInitialValueBasedOnCurrentMarketData(item: ConditionCellItem): Boolean {
        val param = item.uiOrderConditionParam
        val data = item.marketDataParam
        if (isInputCellFilled(param)) return false
        val filled = when (this) {
            DAILY_PNL -> number(data.dailyPnl)?.let { param.dailyPnl = Math.round(it).toInt(); it }
            MARGIN_CUSHION -> number(data.marginCushion)?.let { param.marginCushionPercent = Math.round(it).toInt(); it }
            FEE_RATE -> number(data.feeRate)?.let { param.feeRatePercent = it; it }
            else -> null
        }
        if (filled != null) {
            item.inputCellValueString = if (this == FEE_RATE) filled.toString() else Math.round(filled).toString()
        }
        return filled != null
    }

    companion object {
        /** The number in a formatted value such as "-1,234.5" or "12%"; null when there is none. */
        private fun number(value: String?): Double? =
            value?.replace(",", "")?.replace("%", "")?.trim()?.toDoubleOrNull()

        /** The type of a key; an unknown or null key gives LAST_PRICE. */
        @JvmStatic
        fun fromKey(key: String?): OrderConditionType = values().firstOrNull { it.key == key } ?: LAST_PRICE

        /** The conditions JSON names a condition's type by the same key. */
        @JvmStatic
        fun fromCode(code: String?): OrderConditionType = fromKey(code)
    }
}
