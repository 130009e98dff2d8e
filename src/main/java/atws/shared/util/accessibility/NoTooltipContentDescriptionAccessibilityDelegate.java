package atws.shared.util.accessibility;

import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * The screen reader reads the view's content description only, not its tooltip text as well.
 */
public class NoTooltipContentDescriptionAccessibilityDelegate extends LoggedAccessibilityDelegate {
    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setTooltipText(null);
    }
}
