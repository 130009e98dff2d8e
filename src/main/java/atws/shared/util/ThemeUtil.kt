/*
 * Works out which theme styles the app uses. getUiModeSetting turns the stored theme preference
 * into a light/dark mode value, and resolveThemeStyle uses it to pick a base style through
 * ThemeOption.findBestTheme. getThemeEntries lists extra overlay styles, which applyThemes layers
 * on top of the base. Every choice reads AllowedFeatures, AppConfig and the subscription manager
 * afresh on each call.
 */
package atws.shared.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import atws.shared.persistent.AppConfig
import control.AllowedFeatures
import control.ConnectionController
import resources.ThemeIds

object ThemeUtil {

    /**
     * Overlays exist only in impact builds, so other builds get an empty list. Each entry pairs a
     * one-letter code with a style.
     */
    @JvmStatic
    fun getThemeEntries(): List<ThemeEntry> {
        return mutableListOf<ThemeEntry>().apply {
            if (AllowedFeatures.isImpactBuild) {
                // 'P' is added unless system fonts are selected, and its style depends on global
                // trader and white-label mode.
                if (!AppConfig.instance.isSystemFonts) {
                    add(ThemeEntry('P', if (AllowedFeatures.isGlobalTrader) {
                        if (AllowedFeatures.isWhiteLabelMode) ThemeIds.global_trader_white_label_fonts else ThemeIds.global_trader_fonts
                    } else {
                        ThemeIds.impact_fonts
                    }))
                }
                // This is the same inverse ticks condition that findBestTheme scores.
                if (ConnectionController.getInstance().subscriptionManager.isInverseTicksAllowed() &&
                        AppConfig.instance.isTicksColorSchemeInverse) {
                    add(ThemeEntry('I', ThemeIds.inverse_ticks))
                }
            }
        }
    }

    @JvmStatic
    fun getThemeCodes(): String {
        var result = ""
        for (entry in getThemeEntries()) {
            result += entry.code
        }
        return result
    }

    @JvmStatic
    fun isDarkTheme(ctx: Context): Boolean {
        return getUiModeSetting(ctx) == 1
    }

    @JvmStatic
    fun getThemeName(ctx: Context): String {
        return if (isDarkTheme(ctx)) "dark" else "light"
    }

    /**
     * Each branch passes the candidate set for its build. In the global trader white-label set
     * both options have uiMode 0, so only the contrast setting separates them.
     */
    @JvmStatic
    fun resolveThemeStyle(context: Context): Int {
        var resolvedTheme = if (AllowedFeatures.isImpactBuild) {
            if (AllowedFeatures.isGlobalTrader) {
                if (AllowedFeatures.isWhiteLabelMode) {
                    // 2 choices, both light
                    ThemeOption.findBestTheme(context,
                            ThemeOption(ThemeIds.global_trader_white_label_light_contrast, 0, false, true),
                            ThemeOption(ThemeIds.global_trader_white_label_light, 0, false, false)
                    )
                } else {
                    // 4 choices
                    ThemeOption.findBestTheme(context,
                            ThemeOption(ThemeIds.global_trader_light_contrast, 0, false, true),
                            ThemeOption(ThemeIds.global_trader_dark_contrast, 1, false, true),
                            ThemeOption(ThemeIds.global_trader_light, 0, false, false),
                            ThemeOption(ThemeIds.global_trader_dark, 1, false, false)
                    )
                }
            } else {
                // 4 choices
                ThemeOption.findBestTheme(context,
                        ThemeOption(ThemeIds.impact_light_contrast, 0, false, true),
                        ThemeOption(ThemeIds.impact_dark_contrast, 1, false, true),
                        ThemeOption(ThemeIds.impact_light, 0, false, false),
                        ThemeOption(ThemeIds.impact_dark, 1, false, false)
                )
            }
        } else {
            // 4 choices
            ThemeOption.findBestTheme(context,
                    // index == 0
                    ThemeOption(ThemeIds.app_light, 0, false, false),
                    // index == 1
                    ThemeOption(ThemeIds.app_dark, 1, false, false),
                    // index == 2
                    ThemeOption(ThemeIds.app_light_inverse_ticks, 0, true, false),
                    // index == 3
                    ThemeOption(ThemeIds.app_dark_inverse_ticks, 1, true, false)
            )
        }
        return resolvedTheme
    }

    @JvmStatic
    fun getUiModeSetting(ctx: Context): Int {
        val theme = AppConfig.instance.theme.toInt()
        // 2 follows the system night mode, 1 is dark, 0 is light
        return if (theme == 2) {
            // For a stored 2, the system's night-mode bits decide: UI_MODE_NIGHT_YES gives 1, and
            // anything else gives 0. Any other stored value is returned unchanged, so isDarkTheme
            // is true only for a stored 1 or a night-mode system.
            val systemMode = ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            when (systemMode) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    1
                }
                else -> {
                    0
                }
            }
        } else {
            theme
        }
    }

    @JvmStatic
    fun applyThemes(theme: Resources.Theme) {
        for (entry in ThemeUtil.getThemeEntries()){
            // force = true lets each overlay override attributes already in the theme. Later
            // entries therefore win where two set the same attribute, so 'I' wins over 'P'.
            theme.applyStyle(entry.styleRes, true)
        }
    }
}

/** Whether the context shows the dark theme (ThemeUtil.isDarkTheme). */
fun Context.isDarkTheme(): Boolean = ThemeUtil.isDarkTheme(this)
