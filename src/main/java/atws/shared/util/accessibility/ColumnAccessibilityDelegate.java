/*
 * Marks a view as a column for accessibility services by adding a localized "column" role
 * description on top of the node info that the parent delegate fills in.
 */
package atws.shared.util.accessibility;

import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import resources.StringIds;

import app.resources2.ResourceStrings;

public class ColumnAccessibilityDelegate extends LoggedAccessibilityDelegate {
    @Override
    public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(view, info);
        info.setRoleDescription(ResourceStrings.getString(StringIds.column));
    }
}
