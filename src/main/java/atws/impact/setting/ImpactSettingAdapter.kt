package atws.impact.setting

import android.annotation.SuppressLint
import androidx.preference.PreferenceGroupAdapter
import androidx.preference.PreferenceScreen

/**
 * The rows of an impact settings screen: one per preference of the screen, as the preference
 * library lays them out.
 */
@SuppressLint("RestrictedApi")
class ImpactSettingAdapter(screen: PreferenceScreen) : PreferenceGroupAdapter(screen)
