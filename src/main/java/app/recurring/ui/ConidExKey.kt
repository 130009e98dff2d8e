/*
 * Keys an order by a conid-exchange string and builds a ConidExchange contract from it on demand.
 */
package app.recurring.ui

import app.orders.NormalizedKey
import app.contracts.ConidExchange

internal class ConidExKey(val conidEx: String) : NormalizedKey(null) {
    fun buildContract(): ConidExchange {
        return ConidExchange(conidEx)
    }
}
