/*
 * Shows a web page inside a RestWebAppFragment that is backed by an OvernightTradingWebPage
 * subscription and uses the RestApi_SSO web app type. newInstance stores the URL in WebAppParams
 * in the fragment arguments, and view creation turns off the web view's scroll bars.
 */
package atws.activity.orders

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams
import melneno.WebAppType

class OvernightTradingAdFragment : RestWebAppFragment<OvernightTradingWebPage>() {
    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, params: WebAppParams?): OvernightTradingWebPage {
        return OvernightTradingWebPage(key, params)
    }

    override fun getWebDrivenLayout() = R.layout.web_driven_layout_section

    override fun loggerName() = "OvernightTradingAdFragment"

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val fragment = super.onCreateViewGuarded(inflater, container, savedInstanceState)
        // The web view may be null, in which case the scroll bars are left as they are.
        webView()?.apply {
            setHorizontalScrollBarEnabled(false)
            setVerticalScrollBarEnabled(false)
        }
        return fragment
    }

    override fun webappType() = WebAppType.RestApi_SSO

    companion object {
        private const val TAG = "OvernightTradingAdFragmentTag"

        @JvmStatic
        fun getTAG() = TAG

        @JvmStatic
        fun newInstance(url: String): OvernightTradingAdFragment {
            val fragment = OvernightTradingAdFragment()
            val bundle = Bundle()
            val atwsWebAppParams = WebAppParams()
            atwsWebAppParams.setUrl(url)
            // The params are stored under this fixed argument key.
            bundle.putParcelable("atws.activity.webapp.url.data", atwsWebAppParams)
            fragment.setArguments(bundle)
            return fragment
        }
    }
}
