package atws.shared.util.accessibility;

import android.view.View;
import android.widget.Button;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import app.resources2.ResourceStrings;

import resources.StringIds;

/**
 * A column header that sorts the table when tapped: announced as a column, and as a button to press.
 */
public class ColumnSortAccessibilityDelegate extends LoggedAccessibilityDelegate {
    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setClassName(Button.class.getName());
        info.setRoleDescription(ResourceStrings.getString(StringIds.column));
    }
}
