/*
 * Supplies the top-level settings list and its row views. The list of settings screens is built
 * once, at construction, from partner mode, connection state, paper-trading config and allowed
 * features. settings() hands that fixed list to the base adapter. onCreateViewHolder turns view
 * type 0 into a logo row and type 1 into a footer showing the app name and version.
 */
package app.impact.settings

import android.content.res.ColorStateList
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import app.bridge.ConnectionClient
import app.config.view.ConfigPanel
import app.resources2.ResourceStrings
import atws.activity.config.ConfigViewHolder
import atws.activity.config.SettingViewHolder
import atws.activity.config.SettingsAdapter
import atws.app.R
import atws.impact.setting.ImpactMainSettingsFragment
import atws.shared.activity.config.SettingScreen
import atws.shared.persistent.AppConfig
import atws.shared.util.AccessibilityHelper
import atws.shared.util.BaseUIUtil
import atws.shared.util.FeatureUtils
import control.AllowedFeatures
import control.ConnectionController

class ImpactSettingsAdapter(provider: ImpactMainSettingsFragment) : SettingsAdapter(provider) {
    /**
     * Built only in init, so later changes to connection or feature flags take effect only in a
     * newly created adapter.
     */
    val items: List<SettingItem>

    init {
        val list = mutableListOf<SettingItem>()
        when {
            // Partner mode leaves out both the account and user entries.
            AllowedFeatures.isPartnerMode -> Unit
            else -> {
                // The account entry needs all three conditions: an active connection, a
                // non-paper-trading config and isNotRestrictedAlt().
                if (ConnectionClient.instance2.isActive() && !AppConfig.instance.isPaperTrading && FeatureUtils.isNotRestrictedAlt()) {
                    list += SettingItem(SettingScreen.IMPACT_ACCOUNT)
                }

                list += SettingItem(SettingScreen.IMPACT_USER)
            }
        }

        val controller = ConnectionController.instance().allowedFeatures()
        if (controller.isImpactDashboardEnabled()) {
            list += SettingItem(SettingScreen.IMPACT_LENS, false)
        }
        if (controller.isFinLensEnabled()) {
            list += SettingItem(SettingScreen.IMPACT_FINANCIAL_PREF, false)
        }
        // Display, notifications, security, localization and advanced are always added in this
        // order; news language sits between display and notifications only while connected.
        list += SettingItem(SettingScreen.IMPACT_DISPLAY)
        if (ConnectionClient.instance2.isActive()) {
            list += SettingItem(SettingScreen.IMPACT_NEWS_LANGUAGE)
        }
        list += SettingItem(SettingScreen.IMPACT_NOTIFICATIONS)
        list += SettingItem(SettingScreen.IMPACT_SECURITY)
        list += SettingItem(SettingScreen.IMPACT_LOCALIZATION)
        list += SettingItem(SettingScreen.IMPACT_ADVANCED)

        items = list
    }

    override fun settings(): List<SettingItem> = items

    /**
     * Any view type other than 0 or 1 throws IllegalArgumentException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConfigViewHolder =
        when (viewType) {
            0 -> LogoViewHolder(parent, this)
            1 -> FooterViewHolder(parent)
            else -> throw IllegalArgumentException("$viewType does not exist.")
        }

    class LogoViewHolder(parent: ViewGroup, adapter: ImpactSettingsAdapter) :
        SettingViewHolder(parent, R.layout.impact_main_settings_item, adapter) {
        /**
         * Partner mode takes the tint from the theme's primary_text attribute; otherwise it uses
         * the fixed impact_accent_100 colour.
         */
        override fun iconTint(): ColorStateList? =
            if (AllowedFeatures.isPartnerMode) {
                BaseUIUtil.resolveColorStateList(logoView2.context, R.attr.primary_text)
            } else {
                AppCompatResources.getColorStateList(logoView2.context, R.color.impact_accent_100)
            }

        val logoView2: ImageView = itemView.findViewById(R.id.setting_logo)

        init {
            AccessibilityHelper.setButtonAccessibilityDelegate(itemView)
        }
    }

    class FooterViewHolder(parent: ViewGroup) :
        ConfigPanel(parent, R.layout.impact_main_settings_footer) {
        init {
            itemView.findViewById<TextView>(R.id.impact_by).text = FeatureUtils.getAppName()
            // The version line fills IMPACT_APP_VERSION with the value of getConfigKey().
            itemView.findViewById<TextView>(R.id.app_version).text = ResourceStrings.formatString(R.string.IMPACT_APP_VERSION, getConfigKey())
        }
    }
}
