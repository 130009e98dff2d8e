/*
 * Shows the display settings. After the shared preference screen is built, it binds the combo
 * position, legacy menu and navigation bar preferences, and once the view exists it sets up a
 * three-way theme picker. The stored theme string is read as a number: 0 for light, 1 for dark and
 * 2 for system. That number picks the radio button to check and the image to mark activated, and
 * the other two images are dimmed. Picking a different option saves the new value, updates the
 * buttons, applies the theme and recreates the activity, so the screen is rebuilt with the new
 * theme.
 */
package atws.activity.config

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import app.config.view.AppConfigPreferences
import atws.app.R
import atws.shared.activity.config.SettingScreen
import atws.shared.persistent.AppConfig
import control.AllowedFeatures
import android.os.Bundle

class DisplaySettingFragment : BaseSettingFragment() {


    override fun onCreatePreferences(bundle: Bundle?, key: String?) {
        // Must come first, because the parent creates m_logic, which the bind calls below use.
        super.onCreatePreferences(bundle, key)
        m_logic.bindComboPositionsPref()
        m_logic.bindLegacyMenuPref(activity)
        m_logic.bindNavigationBarPref()

    }

    override fun layoutResId(): Int {
        return R.layout.display_setting_fragment
    }

    override fun screenType(): SettingScreen {
        return SettingScreen.DISPLAY
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupThemeChanging(view)
    }

    private fun setupThemeChanging(view: View) {
        // When theme choice is disabled, the header and picker are hidden and no click listeners
        // are attached.
        if (AllowedFeatures.isThemeChoiceDisabled()) {
            view.findViewById<View>(R.id.app_theme_header).visibility = View.GONE
            view.findViewById<View>(R.id.app_theme_container).visibility = View.GONE
            return
        }
        val lightButton = view.findViewById<RadioButton>(R.id.light_theme_button)
        val darkButton = view.findViewById<RadioButton>(R.id.dark_theme_button)
        val systemButton = view.findViewById<RadioButton>(R.id.system_theme_button)
        val lightThemeImage = view.findViewById<ImageView>(R.id.light_theme)
        val darkThemeImage = view.findViewById<ImageView>(R.id.dark_theme)
        val systemThemeImage = view.findViewById<ImageView>(R.id.system_theme)
        val currentTheme = AppConfig.instance.theme.toInt()
        // A stored value outside 0 to 2 checks no button and dims no image.
        when (currentTheme) {
            0 -> {
                lightButton.isChecked = true
                lightThemeImage.isActivated = true
                darkThemeImage.imageAlpha = ALPHA_40
                systemThemeImage.imageAlpha = ALPHA_40
            }

            1 -> {
                darkButton.isChecked = true
                darkThemeImage.isActivated = true
                lightThemeImage.imageAlpha = ALPHA_40
                systemThemeImage.imageAlpha = ALPHA_40
            }

            2 -> {
                systemButton.isChecked = true
                systemThemeImage.isActivated = true
                lightThemeImage.imageAlpha = ALPHA_40
                darkThemeImage.imageAlpha = ALPHA_40
            }
        }

        view.findViewById<LinearLayout>(R.id.light_container).setOnClickListener {
            // Tapping the option that is already selected does nothing, which avoids a needless
            // recreate.
            if (AppConfig.instance.theme.toInt() != 0) {
                AppConfig.instance.theme = "0"
                lightButton.isChecked = true
                darkButton.isChecked = false
                systemButton.isChecked = false
                activity?.let {
                    AppConfigPreferences.applyThemeSetting(it)
                    // Recreating rebuilds this fragment, so the initial checked and dimmed state
                    // is worked out again from the newly saved value.
                    it.recreate()
                }
            }
        }

        view.findViewById<LinearLayout>(R.id.dark_container).setOnClickListener {
            if (AppConfig.instance.theme.toInt() != 1) {
                AppConfig.instance.theme = "1"
                lightButton.isChecked = false
                darkButton.isChecked = true
                systemButton.isChecked = false
                activity?.let {
                    AppConfigPreferences.applyThemeSetting(it)
                    it.recreate()
                }
            }
        }

        view.findViewById<LinearLayout>(R.id.system_container).setOnClickListener {
            if (AppConfig.instance.theme.toInt() != 2) {
                AppConfig.instance.theme = "2"
                lightButton.isChecked = false
                darkButton.isChecked = false
                systemButton.isChecked = true
                activity?.let {
                    AppConfigPreferences.applyThemeSetting(it)
                    it.recreate()
                }
            }
        }
    }

    companion object {
        /**
         * 102 out of 255 gives about 40% opacity for the images of unselected themes.
         */
        private const val ALPHA_40 = 102
    }
}
