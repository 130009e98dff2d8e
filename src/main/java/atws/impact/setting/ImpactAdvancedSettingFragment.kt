/*
 * Advanced settings screen. It adds the advanced preferences and flushes the log manager whenever
 * the EXTENDED_LOG switch changes. It also fills the layout with the last farm, app name and app
 * version, plus a report-problem row whose click goes to the uploader.
 */
package atws.impact.setting

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import atws.app.R
import atws.shared.log.Uploader
import atws.shared.persistent.AppConfig
import atws.shared.util.AccessibilityHelper
import atws.shared.util.BaseUIUtil
import atws.shared.util.FeatureUtils
import app.resources2.ResourceStrings
import app.watchlist.sync.ViewTextHelper
import utils.LogManager

class ImpactAdvancedSettingFragment: BaseImpactSettingFragment() {

    companion object {
        @JvmStatic
        fun newInstance() = ImpactAdvancedSettingFragment()
    }

    override fun layoutResId() = R.layout.impact_advanced_setting_fragment

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)

        addPreferencesFromResource(R.xml.impact_setting_advanced)

        // The listener runs before the new switch value is stored, so the flush happens first.
        // Returning true then lets the preference keep the new value.
        findPreference<SwitchPreferenceCompat>("EXTENDED_LOG")?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, _ ->
            LogManager.getInstance().flush()

            true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the server version gets placeholder text; the other three fields below are filled
        // from AppConfig and FeatureUtils.
        ViewTextHelper.setPlaceholderText(view.findViewById<TextView>(R.id.server_version))
        view.findViewById<TextView>(R.id.last_farm).setText(AppConfig.INSTANCE.lastFarm)
        view.findViewById<TextView>(R.id.impact_by).setText(FeatureUtils.getAppName())
        view.findViewById<TextView>(R.id.app_version).setText(ResourceStrings.formatString(R.string.IMPACT_APP_VERSION, AppConfig.INSTANCE.version + BaseUIUtil.empty()))

        val uploadDiagnostics = view.findViewById<View>(R.id.upload_diagnostics)

        // The row is a plain view, so it gets a button accessibility delegate to be announced as a
        // button.
        AccessibilityHelper.setButtonAccessibilityDelegate(uploadDiagnostics)

        val title = ResourceStrings.getString(R.string.REPORT_PROBLEM)
        val description = ResourceStrings.getString(R.string.IMPACT_UPLOAD_DIAGNOSTICS_DESCRIPTION)

        // Title and description are joined with a newline so accessibility services read the whole
        // row as one label.
        uploadDiagnostics.setContentDescription("$title\n$description")
        uploadDiagnostics.findViewById<ImageView>(R.id.iconImageView).setImageResource(R.drawable.ic_impact_bug)
        uploadDiagnostics.findViewById<TextView>(R.id.captionTextView).setText(title)
        uploadDiagnostics.findViewById<TextView>(R.id.detailsTextView).setText(description)

        Uploader.bindClickListener(uploadDiagnostics, requireActivity(), false)
    }
}
