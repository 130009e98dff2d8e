/*
 * Table adapter base that serves rows from one cached list and gathers resource ids from its
 * columns. notifyChange sets the dirty flag before delegating, and getRows hands out the same
 * cachedRows2 instance on each call, so callers see later changes made to it.
 */
package atws.shared.ui.table;

import atws.activity.base.ActivityHost;
import atws.shared.util.BaseUIUtil;

import app.resources2.ResourceStrings;

import atws.app.R;

import java.util.ArrayList;
import java.util.List;

public abstract class ColumnIdsTableAdapter extends TextViewColumn {

    public boolean dirty = true;
    public final ArrayList cachedRows2 = new ArrayList<>(12);

    public ColumnIdsTableAdapter(ActivityHost host, int queuePriority, ColumnLayout columns) {
        this(new UiHost.FragmentUiHost(host), queuePriority, columns);
    }

    public ColumnIdsTableAdapter(UiHost host, int queuePriority, ColumnLayout columns) {
        super(host, queuePriority, columns);
    }

    /** The text the table shows while it has no rows. */
    public String getNoDataText() {
        return ResourceStrings.getString(R.string.NO_ITEMS_TO_DISPLAY);
    }

    /**
     * Walks the layout columns in order and appends the ids of each ResourceIdsProvider, skipping
     * Integer.MAX_VALUE entries; duplicates are kept, and with no provider columns the result is
     * an empty list.
     */
    public List getColumnIds() {
        List ids = new ArrayList<>();
        List<TableColumn> columns = getLayoutRows();

        for (TableColumn col : columns) {
            if (col instanceof ResourceIdsProvider) {
                for (Integer colId: ((ResourceIdsProvider)col).getResourceIds()) {
                    if (colId != Integer.MAX_VALUE) {
                        ids.add(colId);
                    }
                }
            }
        }
        return ids;
    }

    @Override
    public List getRows() {
        return cachedRows2;
    }

    @Override
    public void notifyChange() {
        dirty = true;
        super.notifyChange();
    }

    @Override
    public void notifyDataSetInvalidated() {
        BaseUIUtil.checkUiThread();
        super.notifyDataSetInvalidated();
    }
}
