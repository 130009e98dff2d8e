/*
 * Snapshot of the OCA screen state; only the update event is mutable.
 */
package app.orders.group

data class OneCancelsAnotherViewState(
    val orders: List<GroupOrder>,
    val isModified: Boolean,
    var ordersUpdatedEvent: OrdersUpdatedEvent?
)
