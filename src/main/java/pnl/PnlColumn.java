package pnl;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import atws.shared.ui.table.ColumnCell;
import atws.shared.util.BaseUIUtil;

import model.RowItem;
import model2.ColumnModelBase;
import portfolio.PositionRecord;

/** The cells of P&L columns: the value of a row's position, coloured by its sign. */
public final class PnlColumn {
    private PnlColumn() {
    }

    /** A P&L cell: its value is getPositionText of the row's position. */
    public abstract static class CellHolder extends ColumnCell {
        private final TextView m_textView;
        private final int m_defaultColor;

        /**
         * @param view        the cell view (a text view, or a layout whose first text view shows the value)
         * @param cellContext the context whose primary text colour stands in when the view has no text view
         * @param width       the column's weight (the cell's layout sizes it)
         */
        public CellHolder(View view, Context cellContext, int width) {
            super(view);
            m_textView = firstTextView(view);
            m_defaultColor = m_textView != null ? m_textView.getCurrentTextColor() : BaseUIUtil.getSignColor(null, cellContext);
        }

        private static TextView firstTextView(View view) {
            if (view instanceof TextView) {
                return (TextView) view;
            }
            if (view instanceof android.view.ViewGroup) {
                android.view.ViewGroup group = (android.view.ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    TextView found = firstTextView(group.getChildAt(i));
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        /** The position's P&L as the cell shows it. */
        public abstract String getPositionText(PositionRecord position);

        /** The row's value: the text of its position, "" for a row without one. */
        public String getValue(RowItem row) {
            PositionRecord position = row != null ? row.getDetails() : null;
            String text = position != null ? getPositionText(position) : null;
            return text != null ? text : "";
        }

        /** A colour the row fixes for the cell, Integer.MAX_VALUE for none (a plain row fixes none). */
        public int getCustomColor(RowItem row) {
            return Integer.MAX_VALUE;
        }

        /** The cell view's own text colour. */
        public int getDefaultColor() {
            return m_defaultColor;
        }

        /** The colour of the value: by its sign. */
        public int getValueColor(RowItem row) {
            return BaseUIUtil.getSignColor(getValue(row), getDefaultColor());
        }

        /** The text colour: the value's colour, defaultTextColor while the row has no value. */
        public int getTextColor(RowItem row, int defaultTextColor) {
            return getValue(row).isEmpty() ? defaultTextColor : getValueColor(row);
        }

        @Override
        public void bind(ColumnModelBase data) {
            if (m_textView == null) {
                return;
            }
            RowItem row = data instanceof RowItem ? (RowItem) data : null;
            m_textView.setText(getValue(row));
            m_textView.setTextColor(getTextColor(row, getDefaultColor()));
        }
    }
}
