/*
 * Turns the user's stored show-cancelled and show-filled settings into an order-status filter.
 * Each filter's flagsHolder holds all pending states, plus filled or cancelled when that kind is
 * still shown. When both kinds are shown, no filter applies.
 */
package orders

import atws.shared.persistent.UserPersistentStorage
import app.marketdata.IntFlags

enum class LiveOrderStatusFilterFlagType(val id: String) {
    EXCLUDE_FILLED("EXCLUDE_FILLED") {
        override fun flagsHolder(): IntFlags {
            // Pending states plus cancelled (7), so only filled (5) is left out.
            return IntFlags(*FLAGS_FOR_PENDING_ORDERS, FLAG_CANCELLED)
        }
    },
    EXCLUDE_CANCELLED("EXCLUDE_CANCELLED") {
        override fun flagsHolder(): IntFlags {
            // Pending states plus filled (5), so only cancelled (7) is left out.
            return IntFlags(*FLAGS_FOR_PENDING_ORDERS, FLAG_FILLED)
        }
    },
    EXCLUDE_CANCELLED_AND_FILLED("EXCLUDE_CANCELLED_AND_FILLED") {
        override fun flagsHolder(): IntFlags {
            // Only the pending states, so both filled and cancelled are left out.
            return IntFlags(*FLAGS_FOR_PENDING_ORDERS)
        }
    };

    companion object {
        private const val FLAG_UNKNOWN = 0
        private const val FLAG_INACTIVE = 1
        private const val FLAG_PENDING_SUBMIT = 2
        private const val FLAG_PRE_SUBMITTED = 3
        private const val FLAG_SUBMITTED = 4
        private const val FLAG_FILLED = 5
        private const val FLAG_PENDING_CANCEL = 6
        private const val FLAG_CANCELLED = 7
        private const val FLAG_WARN_STATE = 8

        /**
         * Every state from 0 to 8 except filled and cancelled; all three filters start from this
         * list.
         */
        private val FLAGS_FOR_PENDING_ORDERS = arrayOf(FLAG_UNKNOWN, FLAG_INACTIVE, FLAG_PENDING_SUBMIT, FLAG_PRE_SUBMITTED, FLAG_SUBMITTED, FLAG_PENDING_CANCEL, FLAG_WARN_STATE)

        @JvmStatic
        val bySharedPref: LiveOrderStatusFilterFlagType?
            get() {
                // Null when there is no user storage, and also when both kinds are shown.
                val upStorage = UserPersistentStorage.getInstance() ?: return null
                val isExcludeCancelled = !upStorage.showCancelledOrders()
                val isExcludeFilled = !upStorage.showFilledOrders()

                // For example, cancelled hidden and filled shown gives EXCLUDE_CANCELLED, whose
                // flags still include filled.
                return when {
                    isExcludeCancelled && isExcludeFilled -> LiveOrderStatusFilterFlagType.EXCLUDE_CANCELLED_AND_FILLED
                    isExcludeCancelled -> LiveOrderStatusFilterFlagType.EXCLUDE_CANCELLED
                    isExcludeFilled -> LiveOrderStatusFilterFlagType.EXCLUDE_FILLED
                    else -> null
                }
            }
    }

    abstract fun flagsHolder(): IntFlags
}
