/*
 * Base for requests whose responses are JSON. Each request gets a JsonServiceResponseHandler that
 * runs the parent's result processing, then parses the body into a JSONObject and logs it.
 * Subclasses supply only the service name, which is read when the callback is created.
 */
package app.webservice

import cqe.BaseHttpCallbackResult
import cqe.HttpCallback
import org.json.JSONException
import org.json.JSONObject
import sso.request.HttpRequestExecutorProvider
import utils.ResultCallback

abstract class BaseJsonServiceRequest : CancellableTask {

    constructor(serviceId: String, serviceUrl: String, params: Map<*, *>?, requestName: String?, proxy: Features, type: HttpRequestExecutorProvider.RequestType) : super(serviceId, serviceUrl, params, requestName, proxy, type)

    override fun createCallback(cb: ResultCallback<Any?>?): HttpCallback {
        return JsonServiceResponseHandler(cb, this, getServiceName())
    }

    abstract fun getServiceName(): String

    class JsonServiceResponseHandler(cb: ResultCallback<Any?>?, request: BaseJsonServiceRequest, serviceName: String) : BaseCallback(serviceName, cb, request) {

        override fun isCancelled() = true

        /**
         * A body that is not valid JSON is logged as an error with the raw body and the exception
         * message, and nothing is rethrown.
         */
        public override fun processResult(result: BaseHttpCallbackResult) {
            super.processResult(result)
            try {
                val obj = JSONObject(result.body)
                logger.log(obj.toString())
            } catch (e: JSONException) {
                logger.err("Service response (" + result.body + ") processing error: " + e.message)
            }
        }
    }
}
