package portfoliorows;

import android.view.View;

import atws.activity.partitions.CymeRexActivity;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;

/** The impact build's cash row of the partitioned portfolio: a fixed-column row of the adapter (CymeRexActivity). */
public class CashRowHolder extends BaseFixedColumnTableRowAdapter.RowViewHolder {
    public CashRowHolder(CymeRexActivity adapter, View row, BaseFixedColumnTableRowAdapter.HeaderRowHolder header,
                         BaseFixedColumnTableRowAdapter.CellsViewHolder cells) {
        adapter.super(row, header, cells);
    }
}
