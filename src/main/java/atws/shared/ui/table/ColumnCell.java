/*
 * Base for one table cell built on an optional root view. The constructor takes the text colour
 * and context from that view. Without a view it uses the shared resource text colour and a null
 * context. update delegates to the abstract bind. The view factories return null and
 * setClickListener does nothing until a subclass overrides them.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.view.View;

import atws.shared.util.BaseUIUtil;

import model2.ColumnModelBase;

import res.ColorRes;
import res.DimenIds;

import app.resources2.ResourceStrings;

public abstract class ColumnCell {
    /**
     * Static value read once at class load; getCellBackgroundColor returns it.
     */
    public static final int cellBackgroundColor = ResourceStrings.getColor(ColorRes.cellBackground);
    public final int cellTextColor;
    public final Context context;
    private final View m_cellView;

    public ColumnCell(View normalViewLayout) {
        m_cellView = normalViewLayout;
        if (normalViewLayout != null) {
            // The text colour comes from the view's styled value, so per-layout styling can differ
            // from the resource fallback below.
            cellTextColor = BaseUIUtil.getColorFromView(normalViewLayout, DimenIds.cellTextColor);
            context = normalViewLayout.getContext();
        } else {
            cellTextColor = ResourceStrings.getColor(ColorRes.cellText);
            // With no view, getContext returns null, so callers must not assume a context.
            context = null;
        }
    }

    public void setClickListener(View.OnClickListener listener) {
        // does nothing by default
    }

    public Context getContext() {
        return context;
    }

    /** The cell's root view, the one it was built on; null when it has none. */
    public View cellView() {
        return m_cellView;
    }

    public abstract void bind(ColumnModelBase data);

    public int getCellBackgroundColor() {
        return cellBackgroundColor;
    }

    public int getCellTextColor() {
        return cellTextColor;
    }

    /**
     * The default returns null for all three factories, so a caller must handle a missing view.
     */
    public View createCellView(View convertView, ColumnModelBase dataItem) {
        return null;
    }

    public View createSubView(View convertView, int height) {
        return null;
    }

    public View createRowView(View convertView, ColumnModelBase dataItem) {
        return null;
    }

    /**
     * Position is ignored by default; subclasses override this to use it.
     */
    public void update(int position, ColumnModelBase model) {
        bind(model);
    }
}
