package app.orders.group

/**
 * One refresh of the group's orders: the view state carries a new instance on each refresh, and the screen pushes
 * the orders to its list once per instance, then clears it (OneCancelAnotherSubscription.clearUpdatedEvent).
 */
class OrdersUpdatedEvent
