package atws.shared.util.accessibility;

import android.view.View;
import android.widget.TextView;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import java.util.List;

/**
 * The root view speaks for the listed child views (which are hidden from the screen reader on their own), in the
 * listed order: their content descriptions, or their texts.
 */
public class OrderedAccessibilityDelegate extends LoggedAccessibilityDelegate {
    private final List<Number> m_ids;

    public OrderedAccessibilityDelegate(List<Number> idsOrderForScreenReader) {
        m_ids = idsOrderForScreenReader;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        StringBuilder sb = new StringBuilder();
        for (Number id : m_ids) {
            View v = host.findViewById(id.intValue());
            if (v == null || v.getVisibility() != View.VISIBLE) {
                continue;
            }
            CharSequence text = v.getContentDescription();
            if ((text == null || text.length() == 0) && v instanceof TextView) {
                text = ((TextView) v).getText();
            }
            if (text != null && text.length() > 0) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(text);
            }
        }
        if (sb.length() > 0) {
            info.setContentDescription(sb);
        }
    }
}
