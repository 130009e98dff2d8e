/*
 * Image view that shows a Chevron stroked in the theme's secondary text colour, or gray when that
 * attribute does not resolve. Every constructor runs init, which creates the drawable and sets a
 * default size; setDirection then turns the drawable and updates the accessibility description.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view showing a Chevron in the theme's text colour; setDirection turns it up or down.
 */
public class ChevronView extends AppCompatImageView {

    private Chevron m_chevron;

    public ChevronView(Context context) {
        super(context);
        init(context);
    }

    public ChevronView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChevronView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        TypedValue value = new TypedValue();
        int color = Color.GRAY;
        if (context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)) {
            // The attribute may name a colour resource, whose default colour is taken, or hold the
            // colour directly in data.
            color = value.resourceId != 0 ? context.getColorStateList(value.resourceId).getDefaultColor() : value.data;
        }
        // The stroke is 2 dp wide, scaled by the screen density.
        m_chevron = new Chevron(color, 2 * getResources().getDisplayMetrics().density);
        setImageDrawable(m_chevron);
        // A minimum width set from the layout is kept; only a zero minimum width gives 16 dp in
        // both directions.
        if (getMinimumWidth() == 0) {
            int size = Math.round(16 * getResources().getDisplayMetrics().density);
            setMinimumWidth(size);
            setMinimumHeight(size);
        }
    }

    public void setDirection(Chevron.Direction direction) {
        m_chevron.setDirection(direction);
        // Accessibility services read this description out.
        setContentDescription(direction == Chevron.Direction.UP ? "Collapse" : "Expand");
    }
}
