/*
 * Pairs a cell reference id with an optional time of day and a timezone string.
 */
package atws.activity.orders.orderconditions

import java.time.LocalTime

class TimeConditionValue(
    val cellRefId: String,
    val time: LocalTime?,
    val timezone: String
)
