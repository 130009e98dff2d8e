/*
 * Defines a table column that shows a dividend row's ex-dividend date as plain text. It reuses the
 * cell and header layouts of the amount column.
 */
package dividends;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TextCell;

import model2.ColumnModelBase;

import app.resources2.ResourceStrings;

public final class DividendDateColumn extends TableColumn {

    private static final String ID = "idh.edd";

    public DividendDateColumn( ) {
        // Uses weight 33, the same as the amount column, and binds to view id COLUMN_1.
        super(ID, 33, Gravity.START, R.id.COLUMN_1, new String[]{ResourceStrings.getString(R.string.EX_DIVIDEND_DATE)});
        setCellLayout(R.layout.impact_dividend_cell);
        setHeaderLayout(R.layout.impact_dividend_table_header_cell);
    }

    @Override
    public void applyTo(TextView tview) {
        // A null view is skipped; otherwise the header text and gravity set in the constructor are
        // applied.
        if (tview != null) {
            tview.setText(getText());
            tview.setGravity(getGravity());
        }
    }

    @Override
    public ColumnCell createViewHolder(View view) {
        return new DividendDateHolder(view);
    }

    public static final class DividendDateHolder extends TextCell {
        public DividendDateHolder(View v) {
            super(v, R.id.TEXT);
        }

        @Override
        public String getCellText(ColumnModelBase m) {
            // Models that are not a DividendRow produce null text.
            return m instanceof DividendRow ? ((DividendRow) m).getExDate() : null;
        }
    }
}
