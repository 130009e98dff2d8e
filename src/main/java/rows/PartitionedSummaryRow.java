package rows;

import android.view.Gravity;
import android.view.View;

import app.portfolio.rows.AccountPartitionViewHolder;
import atws.app.R;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.TableColumn;

/**
 * The extra column of the impact build's partitioned layouts (LayoutTypes): a partition's summary
 * row, shown across the row by an AccountPartitionViewHolder.
 */
public class PartitionedSummaryRow extends TableColumn {

    public PartitionedSummaryRow() {
        super(100, Gravity.CENTER_VERTICAL, R.id.column_0);
    }

    @Override
    public ColumnCell createViewHolder(View view) {
        return new AccountPartitionViewHolder(view);
    }
}
