/*
 * Binds one settings row: the holder inflates the given layout, finds the logo, title and
 * description views once, and fills them from a SettingItem. A tap on the row goes back to the
 * owning adapter, which opens the screen named by the item's settingType. Each subclass supplies
 * the icon tint.
 */
package atws.activity.config

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import atws.app.R
import utils.inflate

abstract class SettingViewHolder(parent: ViewGroup, layoutRes: Int,  val adapter: SettingsAdapter) :
    ConfigViewHolder(parent.inflate(layoutRes)) {
    val logoView = itemView.findViewById<ImageView>(R.id.setting_logo)
    val titleView = itemView.findViewById<TextView>(R.id.setting_title)
    val descriptionView = itemView.findViewById<TextView>(R.id.setting_description)

    override fun bind(setting: SettingsAdapter.SettingItem) {
        logoView.setImageResource(setting.iconRes)
        // Disabled items get a null tint list, which clears any tint. Enabled items take the
        // subclass's iconTint(), which may itself be null.
        logoView.imageTintList = if (setting.enabled) iconTint() else null
        titleView.text = setting.title
        descriptionView.text = setting.description
        itemView.setOnClickListener {
            handleClick(setting, it)
        }
    }

    abstract fun iconTint(): ColorStateList?

    private fun handleClick(setting: SettingsAdapter.SettingItem, it: View) {
        val sc = it.context
        adapter.openSetting(sc, setting.settingType)
    }
}
