package atws.activity.orders.orderconditions

/**
 * The conditions of an order with its two flags: panic mode (the order is cancelled, not
 * submitted, when the conditions are met) and whether it may trigger outside regular trading
 * hours.
 */
data class OrderConditionDetails(
    val panicMode: Boolean = false,
    val outsideRth: Boolean = false,
    val conditions: List<OrderCondition>? = null
) {
    fun isPanicMode(): Boolean = panicMode
    fun isOutsideRth(): Boolean = outsideRth
    fun conditions(): List<OrderCondition> = conditions ?: emptyList()

    /** True when every condition must be met: none of them is joined with "or". */
    fun isAllRequired(): Boolean = conditions().none { "or".equals(it.conjunction, ignoreCase = true) }
}
