package atws.impact.setting

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.impact.settings.ImpactSettingsAdapter
import atws.activity.config.SettingsActivity
import atws.activity.config.SettingsAdapter
import atws.shared.activity.config.SettingScreen

/**
 * The impact build's settings list (ImpactSettingsAdapter); a row opens its screen in SettingsActivity.
 */
class ImpactMainSettingsFragment : Fragment(), SettingsAdapter.SettingScreenListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = RecyclerView(inflater.context)
        list.layoutManager = LinearLayoutManager(inflater.context)
        list.adapter = ImpactSettingsAdapter(this)
        return list
    }

    override fun openSpecificSettingScreen(context: Context, screen: String, isFromQuote: Boolean) {
        SettingsActivity.openSettingsScreenIfAuthorized(activity, SettingScreen.fromId(screen))
    }
}
