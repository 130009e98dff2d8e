/*
 * A centered table column whose cells mirror each row's selected flag in the view's selected
 * state.
 */
package scanners;

import android.view.Gravity;
import android.view.View;

import app.resources2.ResourceStrings;
import atws.app.R;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.TableColumn;
import model2.ColumnModelBase;

/** Marks the rows the user picked: the cell is shown selected while its row is. */
public class SelectionColumn extends TableColumn {

    public SelectionColumn(String key, int width) {
        super(key, width, Gravity.CENTER, R.id.column_0, ResourceStrings.getString(R.string.SELECT));
    }

    @Override
    public ColumnCell createViewHolder(View view) {
        return new ColumnCell(view) {
            @Override
            public void bind(ColumnModelBase row) {
                // Binding is skipped when the cell has no view or there is no row. Otherwise the
                // state is set both on and off, so a reused cell doesn't carry a previous row's
                // selection.
                if (cellView() != null && row != null) {
                    cellView().setSelected(row.isSelected());
                }
            }
        };
    }
}
