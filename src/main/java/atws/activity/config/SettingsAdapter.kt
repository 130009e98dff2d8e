/*
 * Feeds a settings list to a RecyclerView with one extra footer row after it. Positions inside
 * settings() are view type 0 and the one position after them is type 1. Every holder is cast to
 * ConfigViewHolder, but only setting rows are bound, so the footer keeps what it set up when it
 * was created. Row taps end in openSetting, which hands the screen id to the listener.
 */
package atws.activity.config

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import atws.shared.activity.config.SettingScreen

abstract class SettingsAdapter(val screenListener: SettingScreenListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    abstract fun settings(): List<SettingItem>

    // one extra row for the footer
    override fun getItemCount(): Int = settings().size + 1

    /**
     * With three settings, positions 0 to 2 are type 0 and position 3, the footer, is type 1.
     */
    override fun getItemViewType(position: Int): Int = if (position < settings().size) 0 else 1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindSetting(holder as ConfigViewHolder, position)
    }

    open fun bindSetting(holder: ConfigViewHolder, position: Int) {
        if (getItemViewType(position) == 0) {
            val setting = settings()[position]
            holder.bind(setting)
        }
    }

    fun openSetting(context: Context, settingType: String) {
        screenListener.openSpecificSettingScreen(context, settingType)
    }

    interface SettingScreenListener {
        fun openSpecificSettingScreen(context: Context, screen: String, isFromQuote: Boolean = false)
    }

    class SettingItem(
        val title: String,
        val description: String,
        val iconRes: Int,
        val settingType: String,
        val enabled: Boolean = true
    ) {
        /**
         * Builds an item from a SettingScreen, using its caption, summary and icon, with its id as
         * settingType.
         */
        constructor(screen: SettingScreen, enabled: Boolean = true) : this(
            screen.captionForScreen(),
            screen.summaryForScreen(),
            screen.iconForScreen(),
            screen.id,
            enabled
        )
    }
}
