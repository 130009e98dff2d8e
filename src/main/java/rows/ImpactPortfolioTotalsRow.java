package rows;

import android.view.Gravity;
import android.view.View;

import atws.app.R;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.TableColumn;
import cymerex.PartitionedRowHolder;

/**
 * The extra column of the impact portfolio's layouts (LayoutTypes): a totals row's label and
 * amount, shown across the row by a PartitionedRowHolder.
 */
public class ImpactPortfolioTotalsRow extends TableColumn {

    public ImpactPortfolioTotalsRow() {
        super(100, Gravity.CENTER_VERTICAL, R.id.column_0);
    }

    @Override
    public ColumnCell createViewHolder(View view) {
        return new PartitionedRowHolder(view);
    }
}
