/*
 * Keeps the state of an order-conditions screen: editing, read-only, selection and market-data
 * flags, the input text and two JSON payloads. Both payloads are built with Gson at construction,
 * one as an empty condition list and one as a fixed list of condition codes. Callers then replace
 * them as plain strings. The subscribe and unsubscribe hooks do nothing.
 */
package atws.activity.orders.orderconditions

import atws.shared.activity.base.ActivityHost
import atws.shared.activity.base.BaseSubscription
import com.google.gson.Gson
import com.google.gson.GsonBuilder

class OrderConditionsSubscription(subscriptionKey: BaseSubscription.SubscriptionKey) : ActivityHost(subscriptionKey) {
    var isEditing: Boolean = false
    var isMarketDataSubscribed: Boolean = false
    var isReadOnly: Boolean = false
    var isSelectionEnabled: Boolean = false
    var orderConditionsJson: String =
        Gson().toJson(OrderConditionsMessage(OrderConditionDetails(false, true, emptyList())))
    /**
     * Nine condition codes, each paired with null, are serialized once per instance.
     */
    var availableConditionsJson: String = GsonBuilder().create().toJson(
        AvailableConditionList(
            listOf(
                AvailableCondition("LAST", null),
                AvailableCondition("CHANGE_PCT", null),
                AvailableCondition("VOL", null),
                AvailableCondition("SS", null),
                AvailableCondition("FR", null),
                AvailableCondition("INST_TRADED", null),
                AvailableCondition("DAILY_PNL", null),
                AvailableCondition("MARGIN_C", null),
                AvailableCondition("DATETIME", null)
            )
        )
    )
    var inputValue: String = ""

    override fun onSubscribe() {
    }

    override fun onUnsubscribe() {
    }
}
