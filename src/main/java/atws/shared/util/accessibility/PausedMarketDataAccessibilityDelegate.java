package atws.shared.util.accessibility;

import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * A value whose market data is paused: the screen reader says so after the value.
 */
public class PausedMarketDataAccessibilityDelegate extends LoggedAccessibilityDelegate {
    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        CharSequence base = info.getContentDescription() != null ? info.getContentDescription() : info.getText();
        String paused = host.getContext().getString(atws.app.R.string.market_data_paused);
        info.setContentDescription(base == null || base.length() == 0 ? paused : base + ", " + paused);
    }
}
