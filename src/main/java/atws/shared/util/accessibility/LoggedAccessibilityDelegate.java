package atws.shared.util.accessibility;

import android.view.View;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import utils.Logger2;

/**
 * Base of the app's accessibility delegates: what the screen reader is told about a view goes to the debug log too.
 */
public class LoggedAccessibilityDelegate extends AccessibilityDelegateCompat {
    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        if (Logger2.isDebugEnabled()) {
            Logger2.debug(getClass().getSimpleName() + ": " + info.getContentDescription() + " / " + info.getText());
        }
    }
}
