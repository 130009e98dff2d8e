/*
 * Adds an inline icon to the privacy mode preference summary, after the base class has updated it.
 * The icon is tinted with the theme's impact_fg_basic colour and sized 13dp square. It is then set
 * as an image span over the single character that replaces the "{0}" placeholder in the
 * description.
 */
package app.impact.settings

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import androidx.preference.TwoStatePreference
import app.resources2.ResourceStrings
import atws.app.R
import atws.shared.activity.config.BaseSettingItem
import atws.shared.activity.config.SettingsHost
import atws.shared.util.BaseUIUtil

class PrivacyModeConfigItem(provider: SettingsHost) : BaseSettingItem(provider) {
    override fun updateSummary() {
        super.updateSummary()

        // If there is no PRIVACY_MODE preference, the summary stays as the base class left it.
        fragment.findPreference<TwoStatePreference>("PRIVACY_MODE")?.let { preference ->
            val icon = AppCompatResources.getDrawable(fragment.activity, R.drawable.ic_impact_privacy_on)!!
            DrawableCompat.setTint(icon, BaseUIUtil.resolveColor(fragment.activity, R.attr.impact_fg_basic))
            icon.setBounds(0, 0, BaseUIUtil.dpToPx(13), BaseUIUtil.dpToPx(13))

            // The "{0}" placeholder is replaced by a single character that carries the icon span
            val text = ResourceStrings.getString(R.string.IMPACT_PRIVACY_MODE_DESCRIPTIONS)!!
            // The index comes from the text before replacement, and "{0}" shrinks to one character
            // at that same position. For example, in "Tap {0} now" the index is 4, and the span
            // covers the "." at 4..5 in "Tap . now".
            val spanIndex = text.indexOf("{")
            val summary = SpannableString(text.replace("{0}", "."))
            val span = ImageSpan(icon, ImageSpan.ALIGN_BASELINE)
            summary.setSpan(span, spanIndex, spanIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            preference.summary = summary
        }
    }
}
