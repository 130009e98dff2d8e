package atws.shared.activity.orders

import orders.OrderRulesResponse

/**
 * Where the order rules of one contract stand for OrderConditionsController: asked for
 * (Pending), on the way (Requesting), arrived (Loaded) or failed (Failed).
 */
sealed class OrderRulesState

class OrderRulesPending : OrderRulesState()

class OrderRulesRequesting : OrderRulesState()

class OrderRulesFailed : OrderRulesState()

class OrderRulesLoaded(private val response: OrderRulesResponse) : OrderRulesState() {
    fun response(): OrderRulesResponse = response
}
