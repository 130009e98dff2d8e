/*
 * Serialises optional order conditions and a cost report into one JSON string, or returns null
 * when neither is set.
 */
package orders

import org.json.JSONObject
import text.StringUtils

data class OrderRequestPayload(var orderConditions: String? = null, var costReport: JSONObject? = null) {
    fun toJson(): String? {
        return if (StringUtils.isEmpty(orderConditions) && costReport == null) {
            null
        } else {
            JSONObject().apply {
                // The conditions text is parsed as a JSON object, so text that is not a valid
                // object makes the org.json JSONObject constructor throw.
                orderConditions?.takeIf { !StringUtils.isEmpty(it) }?.let { put("condition_list", JSONObject(it)) }
                costReport?.let { put("eu_cost_report", it) }
            }.toString()
        }
    }

    companion object
}
