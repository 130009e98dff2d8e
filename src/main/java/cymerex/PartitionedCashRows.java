package cymerex;

import android.content.Context;
import android.view.View;

import atws.shared.ui.table.ColumnCell;
import model2.ColumnModelBase;

/** The cash rows of a portfolio (the table's row type 14). */
public final class PartitionedCashRows {
    /** The portfolio table's row type of a cash row. */
    public static final int CASH_ROW_TYPE = 14;

    private PartitionedCashRows() {
    }

    /** The cell of a cash row; bind keeps the bound row, subclasses show its values. */
    public static class CashRowHolder extends ColumnCell {
        private ColumnModelBase m_row;

        public CashRowHolder(View view) {
            super(view);
        }

        @Override
        public void bind(ColumnModelBase row) {
            m_row = row;
        }

        /** The bound row, null before the first bind. */
        public ColumnModelBase getRow() {
            return m_row;
        }

        /** The Context of the cell's view. */
        public Context getCellContext() {
            return cellView() != null ? cellView().getContext() : getContext();
        }

        public int getRowType() {
            return CASH_ROW_TYPE;
        }
    }
}
