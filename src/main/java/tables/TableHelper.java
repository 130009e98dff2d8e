package tables;

import android.content.Context;

import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;

/**
 * The helper a fixed-column table makes for itself (BaseFixedColumnTableRowAdapter.createTableHelper): the
 * context, the table, and whether the table's first item is its header row.
 */
public class TableHelper {

    public final Context context;
    public final BaseFixedColumnTableRowAdapter adapter;
    public final boolean headerRow;

    public TableHelper(Context context, BaseFixedColumnTableRowAdapter adapter, boolean headerRow) {
        this.context = context;
        this.adapter = adapter;
        this.headerRow = headerRow;
    }
}
