/*
 * Hosts the carbon offsets web app in an account-selector container and passes this fragment's own
 * arguments straight to the child web app fragment.
 */
package atws.impact.carbonoffsets

import android.os.Bundle
import atws.impact.lens.ImpactContainerForWebAppWithAccountSelector
import atws.shared.util.WebHtmlUtil
import text.StringUtils

class CarbonOffsetsContainerFragment : ImpactContainerForWebAppWithAccountSelector<CarbonOffsetsWebAppFragment>() {
    override fun createChildWebAppFragment(): CarbonOffsetsWebAppFragment =
        CarbonOffsetsWebAppFragment.getInstance(arguments)

    companion object {
        // Returns true only when the web app URL read from the arguments has a value, so the
        // feature stays off when no URL was supplied.
        fun isAvailable(args: Bundle?): Boolean {
            return StringUtils.hasValue(WebHtmlUtil.getWebAppUrlData(args)?.url)
        }

        // The header FYI button shows while the web app is available.
        fun showHeaderFyiButton(args: Bundle?): Boolean = isAvailable(args)
    }
}
