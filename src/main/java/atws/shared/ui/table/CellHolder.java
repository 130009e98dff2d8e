package atws.shared.ui.table;

import android.content.Context;
import android.view.View;

import model2.ColumnModelBase;

/**
 * The view holder of one table cell: binds a row's data to the cell views found under the given
 * view. Row updates come in through updateCell, which by default binds the row again.
 */
public abstract class CellHolder extends ColumnCell {

    private final View m_view;
    private int m_highlightColor;

    public CellHolder(View view) {
        super(view);
        m_view = view;
    }

    /**
     * The row's data changed: shows it again.
     */
    public void updateCell(ColumnModelBase row, int position) {
        bind(row);
    }

    @Override
    public void update(int position, ColumnModelBase model) {
        updateCell(model, position);
    }

    /**
     * Highlights the cell's view with the given background colour; 0 clears the highlight.
     */
    public void setHighlightColor(int color) {
        if (m_highlightColor != color && m_view != null) {
            m_highlightColor = color;
            m_view.setBackgroundColor(color);
        }
    }

    /**
     * The context of the cell's view.
     */
    public Context getContext2() {
        return m_view != null ? m_view.getContext() : getContext();
    }
}
