package atws.impact.splash;

import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import atws.activity.image.BaseStartupActivity;
import atws.app.R;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ThemeUtil;

import control.AllowedFeatures;

/**
 * Startup screen that picks its theme and window background by mode, then shows an
 * ImpactSplashFragment. In GlobalTrader mode with the light flag forced, it uses the light
 * GlobalTrader theme. Otherwise HSBC mode gets the HSBC login theme, and any other case falls back
 * to the base theme.
 */
public final class ImpactSplashActivity extends BaseStartupActivity {
    @Override
    public int getThemeId() {
        int themeId;
        // GlobalTrader mode without the forced flag falls through to the HSBC check, not to the
        // light GlobalTrader theme.
        if (AllowedFeatures.isGlobalTrader() && isLightThemeForced()) {
            themeId = R.style.Theme_ImpactBase_Light_GlobalTrader;
        } else {
            themeId = getHsbcThemeIdIfNeeded();
        }

        return themeId;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Fullscreen is requested before super.onCreateGuarded, so it is in place before the base
        // builds the content.
        super.setFeatureFullscreen();
        super.onCreateGuarded(savedInstanceState);
        if (AllowedFeatures.isGlobalTrader()) {
            // Asks for light status bar styling when the light theme is forced or the current
            // theme is not dark.
            tintStatusBar(BaseUIUtil.resolveColorAttr(this, R.attr.windowTitleBG), isLightThemeForced() || !ThemeUtil.isDarkTheme(this));

            try {
                // If the GlobalTrader splash drawable cannot be found, the generic splash
                // background is used instead.
                getWindow().setBackgroundDrawableResource(R.drawable.gt_splashscreen);
            } catch (Resources.NotFoundException e) {
                getWindow().setBackgroundDrawableResource(R.drawable.splash_background);
            }
        } else {
            // Outside GlobalTrader mode, the status bar takes the primary colour without light
            // styling, over a gradient background.
            tintStatusBar(BaseUIUtil.resolveColorAttr(this, R.attr.colorPrimary), false);
            getWindow().setBackgroundDrawableResource(R.drawable.impact_gradient);
        }

    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public Fragment createFragment() {
        return new ImpactSplashFragment();
    }

    private final boolean isLightThemeForced() {
        boolean forced;
        try {
            forced = getResources().getBoolean(R.bool.force_gt_splashscreen_light_theme);
        } catch (Resources.NotFoundException e) {
            // the flag is optional; missing means not forced
            forced = false;
        }

        return forced;
    }

    private final int getHsbcThemeIdIfNeeded() {
        int themeId;
        if (AllowedFeatures.isHsbcMode()) {
            themeId = R.style.Theme_ImpactBase_Light_HSBC_Login;
        } else {
            themeId = super.getThemeId();
        }

        return themeId;
    }
}
