/*
 * Builds the JSON text for a quantity change: for example, 5 gives action user_input, with data
 * holding user_action quantity_change and context quantity 5.
 */
package app.webapp.performance

import org.json.JSONObject

abstract class QuantityMessages {

    companion object {
        @JvmStatic
        fun quantityMessage(quantity: Int): String {
            val jsonData = JSONObject().apply {
                put("action", "user_input")
                put("data", JSONObject().apply {
                    put("user_action", "quantity_change")
                    put("context", JSONObject().apply {
                        put("quantity", quantity)
                    })
                })
            }
            return jsonData.toString()
        }
    }
}
