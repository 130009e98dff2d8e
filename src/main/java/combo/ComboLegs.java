package combo;

import control.AllowedFeatures;

/**
 * Whether combo positions may be shown as their legs: a feature the backend allows
 * (AllowedFeatures.COMBO_POSITIONS). The user's own switch is AppConfig.isComboPositionsEnabled().
 */
public final class ComboLegs {
    private ComboLegs() {
    }

    public static boolean isEnabled() {
        return AllowedFeatures.COMBO_POSITIONS.isAllowed();
    }
}
