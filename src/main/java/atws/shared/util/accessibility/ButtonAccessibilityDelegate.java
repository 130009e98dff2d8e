package atws.shared.util.accessibility;

import android.view.View;
import android.widget.Button;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * A view that acts as a button (an image or a text view with a click action) is announced as a button.
 */
public class ButtonAccessibilityDelegate extends LoggedAccessibilityDelegate {
    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setClassName(Button.class.getName());
    }
}
