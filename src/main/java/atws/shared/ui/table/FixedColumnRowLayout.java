package atws.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import resources.ViewIds;

/**
 * Row of a table with a fixed first column: the parts of a row marked with setupFixedPart stay in
 * place, those marked with setupScrollPart scroll sideways together with the other rows (see
 * FixedColumnTableLayoutManager). A row with the fixed column disabled (e.g. a section header) does
 * not scroll sideways at all; a row that is not selectable shows no pressed or selected state.
 */
public class FixedColumnRowLayout extends LinearLayout {

    private boolean m_fixedColumnEnabled = true;
    private boolean m_selectable = true;

    public FixedColumnRowLayout(Context context) {
        super(context);
    }

    public FixedColumnRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedColumnRowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Marks the view as the part of a row that stays in place. */
    public static void setupFixedPart(View view) {
        if (view != null) {
            view.setTag(ViewIds.fixedPartId, Boolean.TRUE);
        }
    }

    /** Marks the view as the part of a row whose content scrolls sideways. */
    public static void setupScrollPart(View view) {
        if (view != null) {
            view.setTag(ViewIds.scrollPartId, Boolean.TRUE);
        }
    }

    public static boolean isScrollPart(View view) {
        return Boolean.TRUE.equals(view.getTag(ViewIds.scrollPartId));
    }

    /**
     * Whether the row scrolls sideways: false for rows with the fixed column disabled.
     */
    public static boolean scrollsHorizontally(View row) {
        return !(row instanceof FixedColumnRowLayout) || ((FixedColumnRowLayout) row).m_fixedColumnEnabled;
    }

    public void setFixedColumnEnabled(boolean enabled) {
        m_fixedColumnEnabled = enabled;
        if (!enabled) {
            FixedColumnTableLayoutManager.applyHorizontalOffset(this, 0);
        }
    }

    public void setSelectable(boolean selectable) {
        m_selectable = selectable;
        if (!selectable) {
            super.setPressed(false);
            super.setSelected(false);
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(m_selectable && pressed);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(m_selectable && selected);
    }
}
