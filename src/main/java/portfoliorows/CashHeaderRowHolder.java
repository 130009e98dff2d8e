package portfoliorows;

import android.view.View;

import atws.activity.partitions.CymeRexActivity;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;

/** The impact build's header row of the cash part of the partitioned portfolio: a row of the adapter (CymeRexActivity). */
public class CashHeaderRowHolder extends BaseFixedColumnTableRowAdapter.RowViewHolder {
    public CashHeaderRowHolder(CymeRexActivity adapter, View row, BaseFixedColumnTableRowAdapter.HeaderRowHolder header,
                               BaseFixedColumnTableRowAdapter.CellsViewHolder cells) {
        adapter.super(row, header, cells);
    }
}
