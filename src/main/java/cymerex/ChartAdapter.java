package cymerex;

import android.view.Gravity;
import android.view.View;

import atws.app.R;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.TableColumn;

/**
 * The extra column of the partitioned portfolio's layout (LayoutTypes): a partition row's label and
 * amount, shown across the row by a PartitionedRowHolder.
 */
public class ChartAdapter extends TableColumn {

    public ChartAdapter() {
        super(100, Gravity.CENTER_VERTICAL, R.id.column_0);
    }

    @Override
    public ColumnCell createViewHolder(View view) {
        return new PartitionedRowHolder(view);
    }
}
