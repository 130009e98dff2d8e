package atws.activity.orders.orderconditions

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

    companion object {
        /** The type of a key; an unknown or null key gives LAST_PRICE. */
        @JvmStatic
        fun fromKey(key: String?): OrderConditionType = values().firstOrNull { it.key == key } ?: LAST_PRICE

        /** The conditions JSON names a condition's type by the same key. */
        @JvmStatic
        fun fromCode(code: String?): OrderConditionType = fromKey(code)
    }
}
