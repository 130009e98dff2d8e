/*
 * Collects the parts of an order request through chained setters; each stores one value and
 * returns the same builder, so calls can come in any order. Every field starts null and can be
 * read from outside but changed only through its setter, and nothing here checks which fields were
 * set. The three constructor values are kept as given, with host() returning the order
 * subscription.
 */
package atws.shared.activity.orders

import account.Account
import control.Record
import orders.OrderTypeToken

class OrderRequestBuilder(
    val orderSubscription: OrderSubscriptionLogic,
    val myInterface: OrderEntryView,
    val provider: OrderEntryCallbacks
) {
    /**
     * Stays null until setRecord is called, so conid() returns null until then.
     */
    var record: Record? = null
        private set
    /**
     * The Char and Boolean fields are nullable even though their setters take non-null values, so
     * null here means the setter was never called.
     */
    var character: Char? = null
        private set
    var enabledFlag: Boolean? = null
        private set
    var confirmed: Boolean? = null
        private set
    var label: String? = null
        private set
    var orderType: OrderTypeToken? = null
        private set
    var price: Double? = null
        private set
    var comment: String? = null
        private set
    var outsideRth: Boolean? = null
        private set
    var detail: Account? = null
        private set

    fun setEnabledFlag(v: Boolean): OrderRequestBuilder {
        enabledFlag = v
        return this
    }

    fun setConfirmed(v: Boolean): OrderRequestBuilder {
        confirmed = v
        return this
    }

    fun setLabel(v: String?): OrderRequestBuilder {
        label = v
        return this
    }

    /**
     * Passing null clears a price set earlier; setLabel, setOrderType, setComment and setDetail
     * work the same way.
     */
    fun setPrice(v: Double?): OrderRequestBuilder {
        price = v
        return this
    }

    fun setOrderType(v: OrderTypeToken?): OrderRequestBuilder {
        orderType = v
        return this
    }

    fun setOutsideRth(v: Boolean): OrderRequestBuilder {
        outsideRth = v
        return this
    }

    fun setComment(v: String?): OrderRequestBuilder {
        comment = v
        return this
    }

    fun setDetail(v: Account?): OrderRequestBuilder {
        detail = v
        return this
    }

    /**
     * The record cannot be reset to null once set, because this setter takes a non-null Record.
     */
    fun setRecord(v: Record): OrderRequestBuilder {
        record = v
        return this
    }

    fun setCharacter(v: Char): OrderRequestBuilder {
        character = v
        return this
    }

    /** The order subscription (the screen's logic) the request is built for. */
    fun host(): OrderSubscriptionLogic = orderSubscription

    /** The conid of the record set with setRecord; null before one is set. */
    fun conid(): String? = record?.conid()

    /** The order type set with setOrderType; null when none is. */
    fun orderTypeToken(): OrderTypeToken? = orderType
}
