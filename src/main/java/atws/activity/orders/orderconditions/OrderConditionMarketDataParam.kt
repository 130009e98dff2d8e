package atws.activity.orders.orderconditions

/**
 * Every field is mutable and defaults to null; refreshCell copies this with a new random id.
 */
data class OrderConditionMarketDataParam(
    var id: String? = null,
    var dailyPnl: String? = null,
    var dailyPnlPercent: String? = null,
    var marginCushion: String? = null,
    var feeRate: String? = null,
    var marketDataUnitString: String? = null,
    var conditionPriceRuleResult: OrderRulesMarketDataManager.ConditionPriceRuleResult? = null,
    var availablePriceTriggerMethodIds: List<*>? = null
) {
    /** The unit of the market data value, such as the account's currency. */
    fun unitString(): String? = marketDataUnitString
}
