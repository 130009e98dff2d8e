package atws.shared.fyi;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import atws.shared.ui.component.RangeSeekBar;

/**
 * Shows the value of a range slider's thumb above the slider while it is dragged; it hides a moment
 * after the thumb is released.
 */
public class FyiSettingsOverlay extends TextView {

    private static final long HIDE_DELAY_MS = 1000;
    private final Runnable m_hide = () -> setVisibility(View.GONE);

    public FyiSettingsOverlay(Context context) {
        this(context, null);
    }

    public FyiSettingsOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
        setTextColor(Color.WHITE);
        int pad = (int) (6 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad, pad / 2);
    }

    /**
     * Places the value over the dragged thumb of the seek bar. With no thumb held (value null) the
     * overlay hides after a moment.
     */
    public void showValue(RangeSeekBar seekBar, String value) {
        removeCallbacks(m_hide);
        Number thumbValue = seekBar.getSelectedThumbValue();
        if (value == null || thumbValue == null) {
            postDelayed(m_hide, HIDE_DELAY_MS);
            return;
        }
        setText(value);
        setVisibility(View.VISIBLE);
        int[] bar = new int[2];
        int[] parent = new int[2];
        seekBar.getLocationInWindow(bar);
        ((View) getParent()).getLocationInWindow(parent);
        float thumbX = bar[0] - parent[0] + seekBar.valueToScreen(thumbValue.doubleValue());
        setTranslationX(thumbX - getWidth() / 2f);
        setTranslationY(bar[1] - parent[1] - getHeight());
    }
}
