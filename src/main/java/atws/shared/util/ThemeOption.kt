/*
 * Picks a theme style by scoring candidate ThemeOptions against three settings: the current
 * light/dark mode, the inverse ticks color scheme, and increased contrast.
 * ThemeUtil.resolveThemeStyle supplies the candidates.
 */
package atws.shared.util

import android.content.Context
import atws.shared.persistent.AppConfig
import control.AllowedFeatures
import control.ConnectionController

class ThemeOption(
    val styleRes: Int,
    val uiMode: Int,
    val hasPriority: Boolean,
    val tradingEnabled: Boolean = false
) {

    companion object {
        @JvmStatic
        fun findBestTheme(context: Context, vararg themes: ThemeOption): Int {
            val uiModeOverride = if (AllowedFeatures.isImpactBuild && AllowedFeatures.isWhiteLabelApp) {
                    0 // light mode
                } else {
                    ThemeUtil.getUiModeSetting(context)
                }
            var maxScore = 0

            val isMarketDataColorScheme = ConnectionController.getInstance().subscriptionManager.isInverseTicksAllowed() &&
                    AppConfig.instance.isTicksColorSchemeInverse
            val isIncreasedContrast = AppConfig.instance.isIncreasedContrast
            // first() throws when no themes are passed.
            var selectedTheme = themes.first()

            // Each matching trait adds one point, and only a strictly higher score replaces the
            // choice. Ties therefore keep the earlier option, and all-zero scores keep the first.
            // For example, dark mode with inverse ticks on and no contrast picks
            // app_dark_inverse_ticks with a score of 3.
            for (option in themes) {
                var score = 0
                if (uiModeOverride == option.uiMode) {
                    score++
                }
                if (isMarketDataColorScheme == option.hasPriority) {
                    score++
                }
                if (isIncreasedContrast == option.tradingEnabled) {
                    score++
                }
                if (score > maxScore) {
                    maxScore = score
                    selectedTheme = option
                    if (maxScore == 3) {
                        break
                    }
                }
            }
            return selectedTheme.styleRes
        }
    }
}
