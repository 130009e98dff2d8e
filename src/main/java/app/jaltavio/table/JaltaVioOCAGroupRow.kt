package app.jaltavio.table

import messages.BaseRequest
import orders.OrderRecord3

/**
 * The header row of an OCO (one cancels other) group in the orders list: it stands for the group,
 * not for an order, and holds the descriptions of the group's orders.
 */
data class JaltaVioOCAGroupRow(val ocaGroupId: String, val orderDescriptions: List<Any?>) :
    OrderRow(OrderRecord3(BaseRequest("?")), null) {

    override fun getDisplayIdOrNull(): String = ocaGroupId

    override fun isEditable(): Boolean = true

    override fun ocoGroupDescriptions(): List<String> = orderDescriptions.map { it.toString() }
}
