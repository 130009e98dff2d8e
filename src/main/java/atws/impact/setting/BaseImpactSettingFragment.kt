/*
 * Shared base for the impact settings screens. It creates the PrivacyModeConfigItem helper when
 * preferences are built, supplies ImpactSettingAdapter for the preference list, and hands dialog
 * id 129 to that helper.
 */
package atws.impact.setting

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import androidx.preference.PreferenceScreen
import androidx.recyclerview.widget.RecyclerView
import atws.activity.config.BaseCommonSettingFragment
import app.impact.settings.PrivacyModeConfigItem

abstract class BaseImpactSettingFragment : BaseCommonSettingFragment() {
    lateinit var m_logic: PrivacyModeConfigItem


    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Subclasses must call super first, because they use m_logic right after it.
        m_logic = PrivacyModeConfigItem(this)
    }

    override fun onCreateAdapter(screen: PreferenceScreen): RecyclerView.Adapter<*> {
        return ImpactSettingAdapter(screen)
    }

    override fun onCreateDialog(dialogId: Int, savedInstanceState: Bundle?, activity: Activity): Dialog? {
        return when (dialogId) {
            129 -> m_logic.createDialog(activity)
            else -> null
        }
    }
}
