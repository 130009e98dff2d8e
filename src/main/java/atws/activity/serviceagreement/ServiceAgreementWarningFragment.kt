/*
 * Shows the service agreement warning with links and two buttons. Accepting records the choice in
 * AppConfig and restarts at the splash screen, while declining ends the process. The warning text
 * embeds a placeholder token for the full agreement and the language-dependent privacy URL. The
 * link callback matches clicked URLs against those same values: the token opens
 * ServiceAgreementActivity, and the privacy URL opens through UrlLauncher.
 */
package atws.activity.serviceagreement

import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import atws.activity.base.BaseFragment
import atws.activity.launcher.LauncherActivity
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.login.LanguageManager
import atws.shared.persistent.AppConfig
import atws.shared.ui.component.LinkTextView
import browser.UrlLauncher
import intents.IntentUtils
import kotlin.system.exitProcess
import app.resources2.ResourceStrings

class ServiceAgreementWarningFragment : BaseFragment<BaseSubscription>() {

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
        val view = inflater.inflate(R.layout.service_agreement_warning_fragment, container, false)

        val detailsTextView = view.findViewById<LinkTextView>(R.id.detailsText)
        detailsText(detailsTextView)
        // Returns true when the clicked link was opened here
        detailsTextView.linkClickUrlCallback({ url ->
            when (url) {
                getPrivacyPolicyUrl() -> {
                    UrlLauncher.instance().openUrl(getPrivacyPolicyUrl(), false)
                    true
                }
                // The token is plain text and not a web address, so a click on it goes to
                // ServiceAgreementActivity inside the app instead of a browser.
                SERVICE_AGREEMENT_URL_PLACEHOLDER -> {
                    val intent = Intent(activity, ServiceAgreementActivity::class.java)
                    IntentUtils.prepareIntent(activity, intent)
                    activity?.startActivity(intent)
                    true
                }
                else -> false
            }
        }, true)

        view.findViewById<Button>(R.id.btn_ok).setOnClickListener {
            // The flag is written first; then the splash activity is started and this one is
            // finished, so the warning does not stay on the back stack.
            AppConfig.instance.setServiceAgreementAccepted(true)

            startActivity(LauncherActivity.getSplashActivityIntent(requireActivity()))
            requireActivity().finish()
        }
        view.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            requireActivity().finish()
            // Declining finishes the activity and then kills the app's own process by its pid, and
            // exitProcess follows with status 10.
            Process.killProcess(Process.myPid())
            exitProcess(10)
        }

        return view
    }

    private fun detailsText(tv: TextView) {
        tv.text = Html.fromHtml(ResourceStrings.getString(R.string.CN_SERVICE_AGREEMENT_WARNING, SERVICE_AGREEMENT_URL_PLACEHOLDER, getPrivacyPolicyUrl()),
                Html.FROM_HTML_MODE_COMPACT)
    }

    companion object {
        private const val PRIVACY_POLICY_URL_EN = "https://www.brokerage.example/en/accounts/legalDocuments/privacy.php"
        private const val PRIVACY_POLICY_URL_CN = "https://www.brokerage.example/cn/index.php?f=4085"
        /**
         * This placeholder is passed into the warning HTML as a link target and matched back in
         * the click callback.
         */
        private const val SERVICE_AGREEMENT_URL_PLACEHOLDER = "SERVICE_AGREEMENT"

        /**
         * Returns PRIVACY_POLICY_URL_EN when LanguageManager reports the default language,
         * otherwise PRIVACY_POLICY_URL_CN; ServiceAgreementFragment calls it as well.
         */
        fun getPrivacyPolicyUrl(): String {
            return if (LanguageManager.isDefaultLanguage()) PRIVACY_POLICY_URL_EN else PRIVACY_POLICY_URL_CN
        }
    }
}
