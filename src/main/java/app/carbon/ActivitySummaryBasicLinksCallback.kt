/*
 * Bridges a link lookup to the basic activity summary request, passing the account id and result
 * callback on to CarbonOffsetsDataManager once a REST URL is known.
 */
package app.carbon

import android.content.Context
import app.links.LinkItem
import app.links.LinksCallback
import text.StringUtils
import utils.ResultCallback

class ActivitySummaryBasicLinksCallback(private val context: Context, private val accountId: String,
                                        private val callback: ResultCallback<Any?>) : LinksCallback {
    override fun onError(error: String) = callback.fail(error)

    override fun deliver(links: Map<String, List<LinkItem>>) {
        // Only the first "rest_api" entry counts; a missing key or a null resolved URL leaves
        // target null.
        val target = links["rest_api"]?.get(0)?.getResolvedUrl()

        // The !! below relies on this check rejecting null as well as empty.
        if (StringUtils.isNotEmpty(target)) {
            CarbonOffsetsDataManager.requestActivitySummaryBasic(target!!, context, this.accountId, callback)
        } else {
            callback.fail("CarbonOffsetsDataManager: Could not get LinksRequestMessage.REST_API url for Carbon Activity Summary request.")
        }
    }
}
