package atws.activity.config

import android.os.Bundle
import atws.app.R
import atws.shared.activity.config.SettingScreen

/**
 * One settings screen: the one whose id its arguments name (SCREEN_ID; SettingsActivity opens it).
 */
class SettingScreenFragment : BaseSettingFragment() {

    override fun layoutResId(): Int = R.layout.simple_setting_fragment

    override fun screenType(): SettingScreen = SettingScreen.fromId(arguments?.getString(SCREEN_ID))

    /** The rows of the logic that the screen shows get their actions (e.g. the localization's news language, base currency). */
    override fun onCreatePreferences(bundle: Bundle?, key: String?) {
        super.onCreatePreferences(bundle, key)
        m_logic.setupPreferences()
    }

    companion object {
        const val SCREEN_ID = "atws.activity.config.screen"
    }
}
