package atws.shared.orders

import atws.shared.app.BaseTwsPlatform

/**
 * Status of an order as the backend reports it (the status id), with the rules the screens ask about it: which
 * orders are still working, may be cancelled, are done.
 */
enum class OrderStatus(val id: String, val displayName: String, private val iconName: String) {
    PENDING_SUBMIT("PendingSubmit", "Pending Submit", "order_status_pending"),
    PRE_SUBMITTED("PreSubmitted", "Pre-Submitted", "order_status_pending"),
    SUBMITTED("Submitted", "Submitted", "order_status_working"),
    PENDING_CANCEL("PendingCancel", "Pending Cancel", "order_status_pending"),
    FILLED("Filled", "Filled", "order_status_filled"),
    CANCELLED("Cancelled", "Cancelled", "order_status_cancelled"),
    INACTIVE("Inactive", "Inactive", "order_status_inactive"),
    UNKNOWN("", "", "order_status_pending");

    /** Icon of the status in the branded (HSBC) order screens; 0 when the app has none. */
    val hsbcIconResId: Int
        get() {
            val app = BaseTwsPlatform.application() ?: return 0
            return app.resources.getIdentifier(iconName, "drawable", app.packageName)
        }

    companion object {
        private val WORKING = setOf(PENDING_SUBMIT, PRE_SUBMITTED, SUBMITTED)

        /** The status of the id (case is ignored); null for an unknown id. */
        @JvmStatic
        fun getById(status: Any?): OrderStatus? {
            val s = status?.toString()?.trim() ?: return null
            return values().firstOrNull { it != UNKNOWN && it.id.equals(s, ignoreCase = true) }
        }

        /** Like getById, but never null: unknown ids give UNKNOWN. Display names are accepted too. */
        @JvmStatic
        fun fromString(status: String?): OrderStatus =
            getById(status) ?: values().firstOrNull { it != UNKNOWN && it.displayName.equals(status?.trim(), ignoreCase = true) } ?: UNKNOWN

        /** The order is working at the exchange or on its way there. */
        @JvmStatic
        fun isActive(status: Any?): Boolean = getById(status) in WORKING

        /** A working order may be cancelled; one that is already being cancelled, done or inactive may not. */
        @JvmStatic
        fun cancellationAllowed(status: Any?): Boolean = isActive(status)

        @JvmStatic
        fun isCancellable(status: Any?): Boolean = cancellationAllowed(status)

        @JvmStatic
        fun isInactive(status: Any?): Boolean = getById(status) == INACTIVE

        /** The order was not accepted (it became inactive). */
        @JvmStatic
        fun isFailed(status: Any?): Boolean = isInactive(status)

        @JvmStatic
        fun isPreSubmitted(status: Any?): Boolean = getById(status) == PRE_SUBMITTED

        @JvmStatic
        fun orderFilled(status: Any?): Boolean = getById(status) == FILLED

        @JvmStatic
        fun doneOrCancelled(status: Any?): Boolean = getById(status).let { it == FILLED || it == CANCELLED }

        /** The order no longer works: filled, cancelled or inactive. */
        @JvmStatic
        fun orderDone(status: Any?): Boolean = getById(status).let { it == FILLED || it == CANCELLED || it == INACTIVE }
    }
}
