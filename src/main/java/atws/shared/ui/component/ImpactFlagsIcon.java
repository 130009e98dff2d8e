/*
 * Shows a flag mark as a text view's text, followed by a count when one is given; both
 * constructors start the view with the bare mark.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A flag mark with the number of flags a contract carries, e.g. "⚑ 3".
 */
public class ImpactFlagsIcon extends AppCompatTextView {

    static final String FLAG = "\u2691";

    public ImpactFlagsIcon(Context context) {
        super(context);
        setCount(null);
    }

    public ImpactFlagsIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCount(null);
    }

    /**
     * A null or empty count shows the bare mark, and "3" shows the mark, a space and 3.
     */
    public void setCount(String count) {
        setText(count == null || count.isEmpty() ? FLAG : FLAG + " " + count);
    }
}
