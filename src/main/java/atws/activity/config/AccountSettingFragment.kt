/*
 * Account settings screen whose preferences open account management pages through SSO, or an FAQ
 * page. Four preferences share setupItem, which builds a ServerRequest whose "config" is the
 * preference key. ALL_ACCOUNT_SETTINGS uses a predefined request, and CLOSE_ACCOUNT opens an FAQ.
 * Any preference missing from the screen is skipped through ?.let, so no listener is attached to
 * it.
 */
package atws.activity.config

import android.os.Bundle
import androidx.preference.Preference
import atws.app.R
import atws.shared.activity.config.SettingScreen
import atws.shared.util.FaqUtils
import app.resources2.ResourceStrings
import navigation2.AssoAuthenticator
import ssoserver.ServerRequest
import java.util.HashMap

class AccountSettingFragment  : BaseSettingFragment() {

    override fun layoutResId(): Int = R.layout.simple_setting_fragment

    override fun onCreatePreferences(savedInstance: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstance, rootKey)
        setupItem("Profile", ResourceStrings.getString(R.string.PROFILE))
        setupItem("Password", ResourceStrings.getString(R.string.PASSWORD))
        setupItem("MarketData", ResourceStrings.getString(R.string.MKT_DATA_SUBSCRIPTION))
        setupItem("TradingPermissions", ResourceStrings.getString(R.string.NAVMENU_TRADING_PERMISSIONS))
        setupAllAccountSettings()
        setupCloseAccount()
    }

    override fun screenType(): SettingScreen = SettingScreen.ACCOUNT

    /**
     * itemConfigId is used both to find the preference and as the "config" value sent to the
     * server. For example, "Password" sends {config=Password}, with the localized PASSWORD text as
     * the header.
     */
    private fun setupItem(itemConfigId: String, header: String) {
        findPreference<Preference>(itemConfigId)?.let {
            it.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                val map = HashMap<String, String>()
                map["config"] = itemConfigId
                val serverRequest = ServerRequest("AccountSettings", "AM.LOGIN", true, map, header)
                AssoAuthenticator.openSsoByBrowserType(preference.context, serverRequest)
                // Returning false tells androidx Preference the click was not consumed, so the
                // preference's own default handling still runs.
                false
            }
        }
    }

    private fun setupAllAccountSettings() {
        findPreference<Preference>("ALL_ACCOUNT_SETTINGS")?.let {
            it.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                AssoAuthenticator.openSsoByBrowserType(preference.context, ServerRequest.ALL_ACCOUNT_SETTINGS)
                false
            }
        }
    }

    private fun setupCloseAccount() {
        findPreference<Preference>("CLOSE_ACCOUNT")?.let {
            it.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // When the fragment is detached, activity is null and the FAQ is not opened, but
                // the listener still returns false.
                if (activity != null) {
                    FaqUtils.openFaqInActivity("mobile_close_account", ResourceStrings.getString(R.string.CLOSE_ACCOUNT), false)
                }
                false
            }
        }
    }
}
