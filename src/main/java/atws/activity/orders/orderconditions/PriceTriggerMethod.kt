/*
 * Fixed set of price trigger methods, each pairing a string id with a localized display name read
 * from ResourceStrings when the enum initializes.
 */
package atws.activity.orders.orderconditions

import app.resources2.ResourceStrings
import resources.StringIds

enum class PriceTriggerMethod(val id: String, val displayName: String) {
    DEFAULT("DEFAULT", ResourceStrings.getString(StringIds.TRIGGER_METHOD_DEFAULT)),
    LAST("LAST", ResourceStrings.getString(StringIds.TRIGGER_METHOD_LAST)),
    DOUBLE_LAST("DOUBLE_LAST", ResourceStrings.getString(StringIds.TRIGGER_METHOD_DOUBLE_LAST)),
    BID_ASK("BID_ASK", ResourceStrings.getString(StringIds.TRIGGER_METHOD_BID_ASK)),
    DOUBLE_BIDASK("DOUBLE_BIDASK", ResourceStrings.getString(StringIds.TRIGGER_METHOD_DOUBLE_BIDASK)),
    LAST_OR_BIDASK("LAST_OR_BIDASK", ResourceStrings.getString(StringIds.TRIGGER_METHOD_LAST_OR_BIDASK)),
    MIDPOINT("MIDPOINT", ResourceStrings.getString(StringIds.TRIGGER_METHOD_MIDPOINT)),
    ;

    companion object {

        fun fromId(id: String?): PriceTriggerMethod {
            // Null or unknown ids map to LAST rather than DEFAULT; for example, fromId("X")
            // returns LAST.
            return entries.firstOrNull { it.id == id } ?: LAST
        }

        fun filterByIds(ids: List<String>): List<PriceTriggerMethod> {
            // Keeps enum order and ignores duplicates and unknown ids, so ["MIDPOINT", "LAST",
            // "X"] yields [LAST, MIDPOINT].
            return entries.filter { ids.contains(it.id) }
        }
    }
}
