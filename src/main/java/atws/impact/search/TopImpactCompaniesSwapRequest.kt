/*
 * Builds a JSON service request for companies similar to a given contract. The search query holds
 * a key made by buildKey, and extractConid strips the prefix from it to put the bare conid in the
 * URL. The path depends on the global trader feature, and responses reach the search callback
 * through ServiceCallbackAdapter.
 */
package atws.impact.search

import sso.request.HttpRequestExecutorProvider
import control.AllowedFeatures
import app.webservice.BaseJsonServiceRequest
import app.webservice.ServiceCallbackAdapter

class TopImpactCompaniesSwapRequest(account: String?, baseURL: String?, searchCallback: ImpactSearchSubscription.SearchCallback, startWith: Int) : BaseJsonServiceRequest(
    "TopImpactCompaniesRequest",
    ((baseURL ?: "https://portal.example/") + swapPath + "?account=" + account + "&conid=" + extractConid(searchCallback.query) +
            "&startWith=" + startWith), null, null, ServiceCallbackAdapter(searchCallback), HttpRequestExecutorProvider.RequestType.SEARCH

) {
    override fun getServiceName(): String {
        return "TopImpactCompaniesSwapSSOCallback"
    }

    companion object {
        private val similarToPrefix = "SIMILAR_TO_"

        private val swapPath = if (AllowedFeatures.isGlobalTrader()) {
            "tws.proxy/impact/gt/top/swap"
        } else {
            "tws.proxy/impact/top/swap"
        }

        fun getPrefix(): String {
            return similarToPrefix
        }

        /**
         * For example, conid 265598 gives "SIMILAR_TO_265598", which extractConid turns back into
         * "265598".
         */
        fun buildKey(conid: Int): String {
            return getPrefix() + conid
        }

        /**
         * removePrefix leaves a key without the prefix unchanged, and a null key yields null.
         */
        fun extractConid(key: String?): String? {
            return key?.removePrefix(getPrefix())
        }
    }
}
