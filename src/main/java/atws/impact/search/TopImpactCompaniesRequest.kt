/*
 * Builds a JSON service request for top impact companies in one industry. The URL joins the base
 * URL (or a default portal), a path chosen by the global trader feature, the account, the
 * URL-encoded search query as the industry, and the paging offset startWith. Results reach the
 * search callback through ServiceCallbackAdapter.
 */
package atws.impact.search

import sso.request.HttpRequestExecutorProvider
import control.AllowedFeatures
import app.webservice.BaseJsonServiceRequest
import app.webservice.ServiceCallbackAdapter
import java.net.URLEncoder

class TopImpactCompaniesRequest(account: String?, baseURL: String?, searchCallback: ImpactSearchSubscription.SearchCallback, startWith: Int) : BaseJsonServiceRequest(
    "TopImpactCompaniesRequest",
    ((baseURL ?: "https://portal.example/") + companionsPath + "?account=" + account +
            "&industry=" + URLEncoder.encode(searchCallback.query.toString(), "UTF-8") + "&startWith=" + startWith), null, null, ServiceCallbackAdapter(searchCallback), HttpRequestExecutorProvider.RequestType.SEARCH

) {
    override fun getServiceName(): String {
        return "TopImpactCompaniesSSOCallback"
    }

    companion object {
        /**
         * Evaluated once, when the companion object is initialized, so the path stays fixed for
         * the life of the process.
         */
        private val companionsPath = if (AllowedFeatures.isGlobalTrader()) {
            "tws.proxy/impact/gt/top/companies"
        } else {
            "tws.proxy/impact/top/companies"
        }
    }
}
