/*
 * Shows a count as white centred text on a red, fully rounded background and hides itself (GONE)
 * while the text is empty or exactly "0". Every setText goes through updateVisibility, and init
 * repeats the check once construction has finished.
 */
package atws.shared.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Count shown in a round badge (e.g. on a tab). The badge is hidden while there is nothing to
 * count: empty text or "0".
 */
public class CounterBadgeTextView extends AppCompatTextView {

    private final GradientDrawable m_badge = new GradientDrawable();

    public CounterBadgeTextView(Context context) {
        super(context);
        init();
    }

    public CounterBadgeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CounterBadgeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        m_badge.setShape(GradientDrawable.RECTANGLE);
        // A radius far above any badge height fully rounds the short sides, so the badge reads as
        // a circle or a pill.
        m_badge.setCornerRadius(1000f);
        m_badge.setColor(Color.RED);
        setBackground(m_badge);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        // 4 dp of side padding in pixels: at density 2.625, 4 × 2.625 = 10.5, which rounds to 11
        // px.
        int padding = Math.round(4 * getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
        updateVisibility(getText());
    }

    /**
     * Sets the colour of the badge.
     */
    public void setBadgeColorResId(int color) {
        // The argument is applied directly as a colour int, and invalidate redraws the badge with
        // it.
        m_badge.setColor(color);
        invalidate();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        updateVisibility(text);
    }

    private void updateVisibility(CharSequence text) {
        // contentEquals compares with any CharSequence, so a styled "0" also hides the badge,
        // while "00" or " 0" keep it visible.
        boolean empty = text == null || text.length() == 0 || "0".contentEquals(text);
        setVisibility(empty ? GONE : VISIBLE);
    }
}
