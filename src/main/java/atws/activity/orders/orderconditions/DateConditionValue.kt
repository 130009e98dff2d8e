/*
 * Pairs a cell reference id with an optional date and a timezone string.
 */
package atws.activity.orders.orderconditions

import java.time.LocalDate

class DateConditionValue(
    val cellRefId: String,
    val date: LocalDate?,
    val timezone: String
)
