/*
 * Shows hot news as a section-mode contract-details web app. Its subscription supplies URL logic
 * that reports section mode and source "CD". When content becomes available and should load, the
 * subscription asks the fragment's container to show the section registered under this fragment's
 * tag.
 */
package atws.impact.contractdetails3.sections.web

import atws.activity.contractdetails.ContractDetailsUrlLogic
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.web.WebAppParams

class HotNewsWebAppFragment : ContractDetailsWebappFragment<HotNewsWebAppFragment.HotNewsWebAppSubscription>() {

    class HotNewsWebAppSubscription(key: SubscriptionKey, params: WebAppParams?) : ContractDetailsWebappSubscription(key, params)  {

        inner class HotNewsUrlLogic(params: WebAppParams?) : ContractDetailsUrlLogic(params, this@HotNewsWebAppSubscription) {

            override fun isSectionMode() = true

            override fun source() = "CD"
        }

        @Suppress("UNCHECKED_CAST")
        override fun onContentAvailable(shouldLoad: Boolean) {
            // fragment() can be null here, for example after detach, so nothing is shown in that
            // case.
            val fragment = fragment() as HotNewsWebAppFragment?
            if (fragment != null && shouldLoad) {
                // The tag!! throws if the fragment was added without a tag, because the container
                // finds the section by that tag.
                fragment.container()?.showSection(fragment.tag!!)
            }
        }

        override fun createUrlLogic(): RestWebAppUrlLogic = HotNewsUrlLogic(initData)
    }

    override fun newSubscriptionInstance(key: SubscriptionKey, params: WebAppParams?) = HotNewsWebAppSubscription(key, params)

    override fun loggerName(): String = "HotNewsWebAppFragment"
}
