/*
 * Handles the SSO-authenticated transaction history reply. After base processing, the body is
 * parsed into TransactionHistory. The reply reaches onSuccess only if it carries no error fields,
 * and a JSONException becomes onFailure.
 */
package app.carbon

import app.webservice.BaseCallback
import cqe.BaseHttpCallbackResult
import org.json.JSONException
import text.StringUtils
import utils.Logger2
import utils.ResultCallback

class TransactionHistorySsoCallback(
    resultCallback: ResultCallback<Any?>,
    private val callback: CarbonOffsetsDataManager.ParsedReplyTask<CarbonOffsetsDataManager.TransactionHistory>
) : BaseCallback("TransactionHistorySSOCallback", resultCallback, callback) {

    override fun requiresSso(): Boolean = true

    override fun onResult(obj: Any?) = processResult(obj as BaseHttpCallbackResult)

    override fun processResult(result: BaseHttpCallbackResult) {
        super.processResult(result)

        try {
            val parser = CarbonOffsetsDataManager.TransactionHistory(result.body)

            // A reply that parses but has an error code or message still fails, and only both
            // empty counts as success.
            if (StringUtils.isEmpty(parser.errorCode) && StringUtils.isEmpty(parser.errorMessage)) {
                callback.onSuccess(parser)

            } else {
                Logger2.error("Carbon Offsets Transaction History request returned error. Code: ${parser.errorCode}, message: ${parser.errorMessage}")
                // The failure text is the server's errorMessage, which can be empty when only
                // errorCode was set.
                callback.onFailure(parser.errorMessage)
            }

            // Logged on both the success and error paths, but not when parsing throws.
            Logger2.debug("Received JSON: ${result.body}")
        } catch (e: JSONException) {
            callback.onFailure("Service response (${result.body}) processing error: ${e.message}")
        }
    }
}
