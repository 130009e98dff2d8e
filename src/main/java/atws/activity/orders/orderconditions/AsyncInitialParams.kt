package atws.activity.orders.orderconditions

/**
 * The parameters of the order conditions screen that arrive after it opens: the time zone id of the
 * contract (the device's zone until the contract's is known).
 */
data class AsyncInitialParams(val timeZoneId: String)
