package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import utils.Logger2;

/**
 * A list that survives an adapter whose rows changed without being announced: the layout or
 * drawing pass that fails on it is logged (naming the owner) and skipped, and the next pass shows
 * the new rows.
 */
public class SafeListView extends ListView {

    private Object m_owner;

    public SafeListView(Context context) {
        super(context);
    }

    public SafeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The screen that owns the list, named in the log of a skipped pass. */
    public void a(Object owner) {
        m_owner = owner;
    }

    @Override
    protected void layoutChildren() {
        try {
            super.layoutChildren();
        } catch (IllegalStateException | IndexOutOfBoundsException e) {
            Logger2.err("SafeListView of " + m_owner + ": layout skipped: " + e);
        }
    }

    @Override
    protected void dispatchDraw(android.graphics.Canvas canvas) {
        try {
            super.dispatchDraw(canvas);
        } catch (IndexOutOfBoundsException e) {
            Logger2.err("SafeListView of " + m_owner + ": drawing skipped: " + e);
        }
    }
}
