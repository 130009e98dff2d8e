/*
 * Display settings screen. It adds the display preferences, lets PrivacyModeConfigItem initialise
 * and refresh them, and handles the increased-contrast, system-fonts and theme choices. Each of
 * these choices saves to AppConfig and recreates the activity. The theme picker is three clickable
 * containers with radio buttons and preview images, and it is hidden when theme change is
 * disabled. A reset-messages button clears halted contracts and the positions user session, then
 * gives way to a done label. That done state is written in onSaveInstanceState and read back in
 * onViewCreated, so it survives recreation.
 */
package atws.impact.setting

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import atws.app.R
import atws.shared.persistent.AppConfig
import atws.shared.persistent.PositionsDataStore
import control.AllowedFeatures
import control.ConnectionController
import app.config.view.AppConfigPreferences

class ImpactDisplaySettingFragment: BaseImpactSettingFragment() {

    companion object {
        private const val ALPHA_40 = 102 //255 * 0.4
    }

    private lateinit var m_resetMessagesButton: View
    private lateinit var m_messagesResetDoneLabel: View

    /**
     * True once reset was pressed on this screen; while it is set, updateResetMessages shows the
     * label instead of the button.
     */
    private var m_isMutedMessagesReset = false

    override fun layoutResId() = R.layout.impact_display_setting_fragment

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)

        AppConfig.INSTANCE.also {
            // Writes back the value it has just read, so the stored setting is saved again before
            // the preferences are loaded.
            it.setPostOrderStatusScreen(it.isPostOrderStatusScreen)
        }

        addPreferencesFromResource(R.xml.impact_setting_display)

        // m_logic is created by the super call above, so these calls must follow it.
        m_logic.initPreferences()
        m_logic.updatePreferences()

        setupIncreasedContrastPreference()
        setupSystemFontsPreference()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean("SAVED_INSTANCE_MESSAGE_RESET_DONE", m_isMutedMessagesReset)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Read here because setupResetMessages below needs it to choose which of the two views is
        // visible.
        if (savedInstanceState != null) {
            m_isMutedMessagesReset = savedInstanceState.getBoolean("SAVED_INSTANCE_MESSAGE_RESET_DONE")
        }

        setupThemeChanging(view)
        setupResetMessages(view)
    }

    private fun setupIncreasedContrastPreference() {
        findPreference<SwitchPreferenceCompat>("INCREASED_CONTRAST")?.also { preference ->
            preference.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { changedPreference, newValue ->
                val isChecked = newValue as Boolean

                // The setting is saved and the switch checked by hand. Returning false stops the
                // preference from storing the value itself, and recreate applies the contrast to
                // the whole activity.
                AppConfig.INSTANCE.setIncreasedContrast(isChecked)

                (changedPreference as SwitchPreferenceCompat).setChecked(isChecked)

                activity?.recreate()

                false
            }
        }
    }

    private fun setupSystemFontsPreference() {
        findPreference<SwitchPreferenceCompat>("SYSTEM_FONTS")?.also { preference ->
            preference.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { changedPreference, newValue ->
                val isChecked = newValue as Boolean

                // Same pattern as the contrast switch: save, check by hand, recreate, and return
                // false.
                AppConfig.INSTANCE.setSystemFonts(isChecked)

                (changedPreference as SwitchPreferenceCompat).setChecked(isChecked)

                activity?.recreate()

                false
            }
        }
    }

    private fun setupThemeChanging(view: View) {
        if (AllowedFeatures.isThemeChangeDisabled()) {
            view.findViewById<View>(R.id.app_theme_header).visibility = View.GONE
            view.findViewById<View>(R.id.app_theme_container).visibility = View.GONE
            return
        }

        val lightButton = view.findViewById<RadioButton>(R.id.light_theme_button)
        val darkButton = view.findViewById<RadioButton>(R.id.dark_theme_button)
        val systemButton = view.findViewById<RadioButton>(R.id.system_theme_button)

        val lightImageView = view.findViewById<ImageView>(R.id.light_theme)
        val darkImageView = view.findViewById<ImageView>(R.id.dark_theme)
        val systemImageView = view.findViewById<ImageView>(R.id.system_theme)

        // theme values: 0 - light, 1 - dark, 2 - system
        when(AppConfig.INSTANCE.theme.toInt()) {
            0 -> {
                lightButton.isChecked = true
                lightImageView.isActivated = true
                darkImageView.imageAlpha = ALPHA_40
                systemImageView.imageAlpha = ALPHA_40
            }
            1 -> {
                darkButton.isChecked = true
                darkImageView.isActivated = true
                lightImageView.imageAlpha = ALPHA_40
                systemImageView.imageAlpha = ALPHA_40
            }
            2 -> {
                systemButton.isChecked = true
                systemImageView.isActivated = true
                lightImageView.imageAlpha = ALPHA_40
                darkImageView.imageAlpha = ALPHA_40
            }
        }

        view.findViewById<LinearLayout>(R.id.light_container).setOnClickListener {
            // Tapping the theme that is already active does nothing, which avoids a needless
            // recreate.
            if (AppConfig.INSTANCE.theme.toInt() != 0) {
                AppConfig.INSTANCE.setTheme("0")

                lightButton.isChecked = true
                darkButton.isChecked = false
                systemButton.isChecked = false

                activity?.also {
                    // The theme is applied before recreate so the rebuilt activity starts with it.
                    // The preview images are not changed here, because recreate rebuilds the
                    // screen and setupThemeChanging sets them again.
                    AppConfigPreferences.applyThemeSetting(it)

                    it.recreate()
                }
            }
        }

        view.findViewById<LinearLayout>(R.id.dark_container).setOnClickListener {
            if (AppConfig.INSTANCE.theme.toInt() != 1) {
                AppConfig.INSTANCE.setTheme("1")

                lightButton.isChecked = false
                darkButton.isChecked = true
                systemButton.isChecked = false

                activity?.also {
                    AppConfigPreferences.applyThemeSetting(it)

                    it.recreate()
                }
            }
        }

        view.findViewById<LinearLayout>(R.id.system_container).setOnClickListener {
            if (AppConfig.INSTANCE.theme.toInt() != 2) {
                AppConfig.INSTANCE.setTheme("2")

                lightButton.isChecked = false
                darkButton.isChecked = false
                systemButton.isChecked = true

                activity?.also {
                    AppConfigPreferences.applyThemeSetting(it)

                    it.recreate()
                }
            }
        }
    }

    private fun setupResetMessages(view: View) {
        m_resetMessagesButton = view.findViewById(R.id.reset_messages)
        m_messagesResetDoneLabel = view.findViewById(R.id.messages_reset_done)

        updateResetMessages()

        m_resetMessagesButton.setOnClickListener {
            // Both resets run on every tap, even after the first one; the flag only changes which
            // view is shown.
            ConnectionController.getInstance().clearHaltedContracts()
            PositionsDataStore.resetUserSession()

            m_isMutedMessagesReset = true

            updateResetMessages()
        }
    }

    private fun updateResetMessages() {
        // INVISIBLE keeps each hidden view's space, so the layout does not shift when the button
        // and label swap.
        m_resetMessagesButton.visibility = if (m_isMutedMessagesReset) View.INVISIBLE else View.VISIBLE
        m_messagesResetDoneLabel.visibility = if (m_isMutedMessagesReset) View.VISIBLE else View.INVISIBLE
    }
}
