package atws.activity.orders.orderconditions

/**
 * The conditions JSON of an order (parsed with JsonUtils.fromJson).
 */
data class OrderConditionsMessage(val details: OrderConditionDetails = OrderConditionDetails()) {
    fun details(): OrderConditionDetails = details

    /** The same details, under the name Java callers use (ExitStrategySubscription). */
    fun getData(): OrderConditionDetails = details

    companion object {
        @JvmStatic
        fun empty(): OrderConditionsMessage = OrderConditionsMessage(OrderConditionDetails())
    }
}
