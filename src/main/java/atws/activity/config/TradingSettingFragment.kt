/*
 * Shows the trading settings screen as a preference fragment. After the base setup, m_logic sets
 * up the preferences and then updates them. Click handlers are then attached that open trading
 * presets, the delivery page, or a paper-trading reset request through SSO. The FX precise orders
 * switch is disabled when the app config does not show FX precision.
 */
package atws.activity.config

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.TwoStatePreference
import atws.activity.base.BaseActivity
import atws.activity.trades.TradingSettingsActivity
import atws.app.R
import atws.shared.activity.config.SettingScreen
import atws.shared.persistent.AppConfig
import app.resources2.ResourceStrings
import navigation2.AssoAuthenticator
import ssoserver.ServerRequest

class TradingSettingFragment : BaseSettingFragment() {
    override fun layoutResId(): Int = R.layout.simple_setting_fragment

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        m_logic.setupPreferences()
        m_logic.updatePreferences()
        findPreference<Preference>("TRADING_SETTINGS")?.setOnPreferenceClickListener {
            TradingSettingsActivity.openMainScreen(requireActivity() as BaseActivity<*>, ResourceStrings.getString(R.string.TRADING_PRESETS))
            // Returning false reports the click as not handled. The safe calls above skip any key
            // that is missing from the layout.
            false
        }
        findPreference<Preference>("DELIVERY_INTENT")?.setOnPreferenceClickListener {
            TradingSettingsActivity.openDeliveryPage(requireActivity() as BaseActivity<*>)
            false
        }
        findPreference<Preference>("PAPER_TRADING_RESET")?.setOnPreferenceClickListener {
            AssoAuthenticator.openSsoByBrowserType(it.context, ServerRequest.DEFAULT.newBuilder().params(mapOf("config" to "PaperTradingReset")).title(ResourceStrings.getString(R.string.RESET_PAPER_BALANCES)))
            false
        }
        findPreference<TwoStatePreference>("ALLOW_FX_PRECISE_ORDERS")?.let {
            if (!AppConfig.instance.isShowFxPrecision) {
                // The switch is made both disabled and unselectable, but its stored value is left
                // unchanged.
                it.isEnabled = false
                it.isSelectable = false
            }
        }
    }

    override fun screenType(): SettingScreen = SettingScreen.TRADING
}
