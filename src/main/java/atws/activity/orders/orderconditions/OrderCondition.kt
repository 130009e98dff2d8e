package atws.activity.orders.orderconditions

/**
 * One condition of an order: its type key, how it joins the condition before it ("and", "or", or
 * null for the first) and its parameters.
 */
data class OrderCondition(val key: String?, val conjunction: String?, val param: OrderConditionParam?) {
    fun type(): String? = key
    fun conjunction(): String? = conjunction
    fun params(): OrderConditionParam = param ?: OrderConditionParam()
}
