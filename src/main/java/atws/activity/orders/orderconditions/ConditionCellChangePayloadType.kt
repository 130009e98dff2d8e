package atws.activity.orders.orderconditions

/** What changed in a condition cell, handed to the list as the change payload. */
enum class ConditionCellChangePayloadType {
    /** Only the market data shown in the cell changed: the input stays as the user left it. */
    MARKET_DATA
}
