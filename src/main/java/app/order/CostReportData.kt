/*
 * Reads an order key and a cost report JSON string from a FIX message payload once, at
 * construction. It exposes the report's COST_REPORT flag and its eu_cost_report object.
 */
package app.order

import messages.FixMessage
import app.tagging.FieldTags
import org.json.JSONObject

class CostReportData(
    private val message: FixMessage) {

    val orderKey: String? = FieldTags.ORDER_KEY.extract(message.payload())
    private val costReportJson: String? = FieldTags.COST_REPORT.extract(message.payload())
    /**
     * JSONObject throws JSONException here if the extracted text is not valid JSON.
     */
    private val costReport: JSONObject? = costReportJson?.let { JSONObject(it) }

    @get:JvmName("isCostReportEnabled")
    val costReportEnabled = costReport?.optBoolean("COST_REPORT") == true

    val euCostReport: JSONObject? = costReport?.optJSONObject("eu_cost_report")
}
