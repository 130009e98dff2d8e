/*
 * Shows the service agreement text as HTML with two embedded links, the privacy policy URL and a
 * help URL, and both are chosen by the current language. Clicks on either URL open it through
 * UrlLauncher. The screen uses the null subscription, because it needs no data.
 */
package atws.activity.serviceagreement

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.login.LanguageManager
import atws.shared.ui.component.LinkTextView
import browser.UrlLauncher
import app.resources2.ResourceStrings

class ServiceAgreementFragment : BaseFragment<BaseSubscription>() {

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg requiredData: Any): BaseSubscription {
        return BaseSubscription.NULL_SUBSCRIPTION
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.service_agreement_fragment, container, false)

        val detailsTextView = view.findViewById<LinkTextView>(R.id.detailsText)
        detailsText(detailsTextView)
        // Returns true when the clicked link was opened here
        detailsTextView.linkClickUrlCallback({ url ->
            when (url) {
                // URLs are matched as exact strings, so a link in the HTML must equal what these
                // getters return at click time; any other link returns false and is left to
                // LinkTextView.
                ServiceAgreementWarningFragment.getPrivacyPolicyUrl() -> {
                    UrlLauncher.instance().openUrl(ServiceAgreementWarningFragment.getPrivacyPolicyUrl(), false)
                    true
                }
                getHelpUrl() -> {
                    UrlLauncher.instance().openUrl(getHelpUrl(), false)
                    true
                }
                else -> false
            }
        }, true)

        return view
    }

    private fun detailsText(tv: TextView) {
        // The resource string takes the privacy URL as its first argument and the help URL as its
        // second; FROM_HTML_MODE_COMPACT turns its markup into spans.
        tv.text = Html.fromHtml(ResourceStrings.getString(R.string.CN_SERVICE_AGREEMENT_BODY, ServiceAgreementWarningFragment.getPrivacyPolicyUrl(), getHelpUrl()),
                Html.FROM_HTML_MODE_COMPACT)
    }

    companion object {
        private const val HELP_URL_EN = "https://www.brokerage.example/en/index.php?f=47047"
        private const val HELP_URL_CN = "https://www.brokerage.example/cn/index.php?f=47067"

        /**
         * Returns HELP_URL_EN when LanguageManager reports the default language, otherwise
         * HELP_URL_CN; detailsText uses it too, so the shown URL and the matched URL agree.
         */
        fun getHelpUrl(): String {
            return if (LanguageManager.isDefaultLanguage()) HELP_URL_EN else HELP_URL_CN
        }
    }
}
