/*
 * Advanced settings screen with an extended logging switch, server, farm and app version labels, a
 * diagnostics upload button, web cookie clearing and a choice of what the hardware back button
 * does. The back behaviour is stored in the show-menu-back flag of AppSettings.AppMode. Its two
 * radio buttons mirror that flag: they are set at startup, and clicks on their containers write
 * the flag first and then update the buttons.
 */
package atws.activity.config

import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import atws.app.R
import atws.shared.activity.config.SettingScreen
import atws.shared.log.Uploader
import atws.shared.persistent.AppSettings
import atws.shared.ui.component.GuardedWebView
import atws.shared.util.BaseUIUtil
import app.resources2.ResourceStrings
import utils.LogManager
import utils.Logger2

class AdvancedSettingFragment : BaseSettingFragment() {

    override fun layoutResId(): Int = R.layout.advanced_setting_fragment

    override fun onCreatePreferences(savedInstance: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstance, rootKey)
        // The log is flushed whenever the switch changes. Returning true lets the preference save
        // the new value.
        findPreference<SwitchPreferenceCompat>("EXTENDED_LOG")?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, _ ->
            LogManager.getInstance().flush()
            true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.server_version).text = ResourceStrings.getFormattedString(R.string.USING_SERVER, AppSettings.AppMode.getServerBuildAndRev())
        view.findViewById<TextView>(R.id.last_farm).text = ResourceStrings.getFormattedString(R.string.USING_FARM, AppSettings.AppMode.getLastFarm())
        view.findViewById<TextView>(R.id.app_version).text = ResourceStrings.getFormattedString(R.string.YOU_ARE_USING_VERSION_, AppSettings.AppMode.getVersion() + BaseUIUtil.empty())
        Uploader.bindClickListener(view.findViewById(R.id.upload_diagnostics), requireActivity(), false)
        view.findViewById<View>(R.id.clear_web_cache).setOnClickListener {
            // Cookies are cleared only when GuardedWebView reports it is usable. Otherwise the
            // failure is logged and no toast is shown.
            if (GuardedWebView.isAvailableOrOld()) {
                val cookieManager = CookieManager.getInstance()
                // With a null callback the removal runs without notification, so the toast below
                // does not wait for it to finish.
                cookieManager.removeAllCookies(null)
                Toast.makeText(requireActivity(), R.string.CLEAR_WEB_CACHE_CONFIRMATION, Toast.LENGTH_LONG).show()
            } else {
                Logger2.log("Cookies are not cleared due WebView is not initialized")
            }
        }
        setupHardwareBackBehavior(view)
    }

    override fun screenType(): SettingScreen = SettingScreen.ADVANCED

    private fun setupHardwareBackBehavior(view: View) {
        val exitAppButton = view.findViewById<RadioButton>(R.id.exit_app_button)
        val showMenuButton = view.findViewById<RadioButton>(R.id.show_menu_button)
        val exitAppContainer = view.findViewById<View>(R.id.exit_app_container)
        val showMenuContainer = view.findViewById<View>(R.id.show_menu_container)

        //init
        if (AppSettings.AppMode.isShowMenuBack()) {
            // When the flag is true, "show menu" starts checked; otherwise "exit app" does.
            setupBehaviorSwitch(showMenuButton, exitAppButton)
        } else {
            setupBehaviorSwitch(exitAppButton, showMenuButton)
        }
        // The listeners sit on the containers, not the buttons, and each acts only when the stored
        // value actually changes, so repeated taps do nothing.
        exitAppContainer.setOnClickListener {
            if (AppSettings.AppMode.isShowMenuBack()) {
                AppSettings.AppMode.setShowMenuBack(false)
                setupBehaviorSwitch(exitAppButton, showMenuButton)
            }
        }
        showMenuContainer.setOnClickListener {
            if (!AppSettings.AppMode.isShowMenuBack()) {
                AppSettings.AppMode.setShowMenuBack(true)
                setupBehaviorSwitch(showMenuButton, exitAppButton)
            }
        }
    }

    /**
     * Both buttons are set explicitly, so exactly one is checked after each call.
     */
    private fun setupBehaviorSwitch(checkedButton: RadioButton, uncheckedButton: RadioButton) {
        checkedButton.isChecked = true
        uncheckedButton.isChecked = false
    }
}
