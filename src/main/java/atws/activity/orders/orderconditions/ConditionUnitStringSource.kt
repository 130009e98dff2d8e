package atws.activity.orders.orderconditions

/** Where the unit shown after a condition's value comes from. */
enum class ConditionUnitStringSource {
    /** The condition type's own unit, such as "%". */
    NORMAL,
    /** The unit in the cell's market data, such as the account's currency. */
    MARKET_DATA,
    /** The currency of the condition's contract. */
    RECORD_CURRENCY
}
