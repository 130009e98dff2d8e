package atws.activity.orders.orderconditions

/**
 * The conditions of an order with its two flags: cancel the order (instead of submitting it) when
 * the conditions are met — the panic mode — and let the conditions trigger outside regular trading
 * hours.
 */
data class OrderConditionDetails(
    val cancelOrder: Boolean = false,
    val allowExtHours: Boolean = false,
    val conditions: List<OrderCondition> = emptyList()
) {
    fun isPanicMode(): Boolean = cancelOrder
    // Parsed JSON may still leave the list null.
    @Suppress("SENSELESS_COMPARISON")
    fun conditions(): List<OrderCondition> = if (conditions == null) emptyList() else conditions

    /** True when every condition must be met: none of them is joined with "or". */
    fun isAllRequired(): Boolean = conditions().none { "or".equals(it.conjunction, ignoreCase = true) }
}
