/*
 * Base config view holder that inflates the given layout into its parent; its key joins the config
 * version and UI key suffix.
 */
package app.config.view

import android.view.ViewGroup
import atws.activity.config.ConfigViewHolder
import atws.shared.persistent.AppConfig
import atws.shared.util.BaseUIUtil
import utils.inflate

abstract class ConfigPanel(parent: ViewGroup, layoutId: Int) : ConfigViewHolder(parent.inflate(layoutId)) {
    fun getConfigKey(): String {
        return "${AppConfig.instance.getVersion()}${BaseUIUtil.keySuffix()}"
    }
}
