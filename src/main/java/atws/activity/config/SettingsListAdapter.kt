/*
 * Shows the top-level settings in a RecyclerView, or search results in their place. settings()
 * switches on the searching flag. showSearchResults and clearSearch each set that flag, refill or
 * empty searchResults, and then call notifyDataSetChanged so the list redraws. While searching,
 * the item count leaves out the footer, so every position is a setting row. Otherwise the last row
 * is a footer that shows the company name and the version text.
 */
package atws.activity.config

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import atws.app.R
import atws.shared.activity.config.SearchIndex
import atws.shared.activity.config.SettingScreen
import atws.shared.util.BaseUIUtil
import app.config.view.ConfigPanel
import control.ConnectionController
import app.resources2.ResourceStrings
import lang.AppStrings

class SettingsListAdapter(provider: SettingScreenListener) : SettingsAdapter(provider) {
    var searching = false
    val searchResults = arrayListOf<SettingItem>()
    /**
     * Built once, when the adapter is created, from the connection controller's top-level
     * settings.
     */
    val defaultSettings: List<SettingItem> =
            ConnectionController.getInstance().settingsBuilder.topLevelSettings.map { SettingItem(it.screenAccessor()) }

    override fun settings(): List<SettingItem> {
        return if (searching) searchResults else defaultSettings
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConfigViewHolder {
        return when (viewType) {
            0 -> SettingItemViewHolder(parent, this)
            1 -> FooterViewHolder(parent)
            else -> throw IllegalArgumentException("$viewType does not exist.")
        }
    }

    fun clearSearch() {
        searching = false
        searchResults.clear()
        notifyDataSetChanged()
    }

    fun showSearchResults(result: List<SearchIndex.Searchable>) {
        searching = true
        searchResults.clear()
        for (searchable in result) {
            searchable.screen()?.let {
                // Searchables without a screen are skipped, so the result list can be shorter than
                // the input. The title and description come from the searchable, and the icon and
                // id come from its screen.
                searchResults.add(SettingItem(searchable.title(), searchable.description(), it.iconForScreen(), it.id))
            }
        }
        notifyDataSetChanged()
    }

    // search results are shown without the footer row
    override fun getItemCount(): Int {
        return if (searching) searchResults.size else super.getItemCount()
    }

    class SettingItemViewHolder(parent: ViewGroup, adapter: SettingsListAdapter) :
        SettingViewHolder(parent, R.layout.main_settings_item, adapter) {
        val iconView = itemView.findViewById<ImageView>(R.id.setting_logo)
        val colorDot = itemView.requireViewById<View>(R.id.colorDot)

        override fun bind(setting: SettingItem) {
            super.bind(setting)
            val screen = SettingScreen.fromId(setting.settingType)
            // settingType is mapped back to its SettingScreen. The dot is visible only when that
            // screen reports a notification mark.
            colorDot.visibility = if (screen.showNotificationMark()) View.VISIBLE else View.GONE
        }

        /**
         * Enabled rows tint the icon with the theme's fg_secondary colour.
         */
        override fun iconTint(): ColorStateList? {
            return BaseUIUtil.resolveColorStateList(iconView.context, R.attr.fg_secondary)
        }

    }

    class FooterViewHolder(parent: ViewGroup) : ConfigPanel(parent, R.layout.main_settings_footer) {
        init {
            itemView.findViewById<TextView>(R.id.company).text =
                if (ConnectionController.isDebugBuild()) AppStrings.resolve("\${companyNameLocal}") else ResourceStrings.getString(R.string.MOBILE_TOUR_COMPANY_TITLE)
            itemView.findViewById<TextView>(R.id.app_version).text = ResourceStrings.formatString(R.string.YOU_ARE_USING_VERSION_, getConfigKey())
        }
    }
}
