/*
 * Reports privacy mode for activities implementing PrivacyAware; every other activity gives false.
 */
package atws.shared.util;

import android.app.Activity;

/**
 * Indicates information hiding truth.
 */
public abstract class PrivacyUtil {
    public static boolean isPrivacyMode(Activity activity) {
        if (activity instanceof atws.shared.ui.component.PrivacyAware) {
            return ((atws.shared.ui.component.PrivacyAware) activity).privacyMode();
        }
        return false;
    }
}
