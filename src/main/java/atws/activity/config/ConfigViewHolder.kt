package atws.activity.config

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A row of a settings list: a setting (SettingViewHolder) binds its item; a panel such as the
 * footer (ConfigPanel) fills itself once and ignores the bind.
 */
abstract class ConfigViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    open fun bind(setting: SettingsAdapter.SettingItem) {
    }
}
