/*
 * Handles the SSO-authenticated HTTP reply for the activity summary. After the base class
 * processes the result, the body is parsed into an ActivitySummary and handed to the
 * ParsedReplyTask, while a JSONException becomes onFailure carrying the raw body and the exception
 * message.
 */
package app.carbon

import app.webservice.BaseCallback
import cqe.BaseHttpCallbackResult
import org.json.JSONException
import utils.Logger2
import utils.ResultCallback

class CarbonActivitySummarySsoCallback(
    resultCallback: ResultCallback<Any?>,
    private val callback: CarbonOffsetsDataManager.ParsedReplyTask<CarbonOffsetsDataManager.ActivitySummary>
) : BaseCallback("CarbonActivitySummarySSOCallback", resultCallback, callback) {

    override fun requiresSso(): Boolean = true

    override fun onResult(obj: Any?) = processResult(obj as BaseHttpCallbackResult)

    override fun processResult(result: BaseHttpCallbackResult) {
        super.processResult(result)

        try {
            val parser = CarbonOffsetsDataManager.ActivitySummary(result.body)
            callback.onSuccess(parser)
            // Reached only after parsing succeeds and onSuccess returns.
            Logger2.debug("Received JSON: ${result.body}")

        } catch (e: JSONException) {
            callback.onFailure("Service response (${result.body}) processing error: ${e.message}")
        }
    }
}
