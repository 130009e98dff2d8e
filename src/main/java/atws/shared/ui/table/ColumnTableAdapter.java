package atws.shared.ui.table;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import atws.shared.columnchooser.WebAppColumn;
import atws.shared.util.BaseUIUtil;

import common.ExpandableItem;

import model2.ColumnModelBase;

import resources.ViewIds;

import java.util.ArrayList;
import java.util.Collections;

import utils.Logger2;

/**
 * Base class to show data with column order approach. To define column one needs to
 * extend of {@link TableColumn} and create it's associated column-view holder by extending {@link CellHolder}.
 */
public abstract class ColumnTableAdapter extends BaseAdapter {
    /**
     * Holds TableColumn instances. createHolders makes one CellHolder per column, in this order.
     */
    public ArrayList columns;
    public final RowExpander extension;
    public final int layoutId;
    public ArrayList rows;
    public final LayoutInflater inflater;
    public final UiHost context;
    public Runnable notifyChangedTask = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };

    public Runnable notifyInvalidatedTask = new Runnable() {
        @Override
        public void run() {
            notifyDataSetInvalidated();
        }
    };

    public ColumnTableAdapter(Activity context, int rowLayoutId, int preallocatedRows, TableColumn... columns) {
        this(new UiHost.ActivityUiHost(context), rowLayoutId, preallocatedRows, columns);
    }

    public ColumnTableAdapter(UiHost uiHost, int rowLayoutId, int preallocatedRows, TableColumn... columns) {
        context = uiHost;
        // A non-positive preallocation falls back to an initial capacity of 12.
        final int initialSize = preallocatedRows > 0 ? preallocatedRows : 12;
        rows = new ArrayList(initialSize);
        layoutId = rowLayoutId;
        inflater = (LayoutInflater) uiHost.activity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // createExtension is overridable and runs during construction, before subclass fields are
        // set. It must come before setColumns.
        extension = createExtension();
        setColumns(columns);
    }

    public Activity getActivity() {
        return context.activity();
    }

    public void updateColumnWidths() {
        applyWidths(BaseUIUtil.getScreenWidth(context.activity()));
    }

    public void applyWidths(int screenWidth) {
        if (screenWidth <= 0) {
            return;
        }
        // spansAcross counts how many following single-value columns still merge into the column
        // that started a span. spanStartParams holds that column's layout params.
        int spansAcross = 0;
        ViewGroup.LayoutParams spanStartParams = null;
        for (int i = 0; i < columns.size(); i++) {
            TableColumn column = (TableColumn) columns.get(i);
            int headerId = column.getHeaderId();
            // Columns without a header view are skipped and do not use up a pending span.
            if (headerId == -1) {
                continue;
            }
            String headerText = column.currentValue();
            TextView view = (TextView) context.findViewById(headerId);
            if (view == null) {
                Logger2.log("unable to find header for " + headerText);
                continue;
            }
            view.setText(headerText);

            // Multi-value columns only get a minimum width and are not part of a span.
            if (column.hasMultipleValues()) {
                if (column.isResizable()) {
                    view.setMinimumWidth(column.getWeight() * screenWidth / 100);
                }
            } else {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // Weight is a percent of the screen width, rounded down by integer division. E.g.
                // weight 25 on a 1081 px screen gives 270.
                int width = column.getWeight() * screenWidth / 100;
                if (spanStartParams == null || spansAcross <= 0) {
                    params.width = width;
                    // handle spans
                    if (column instanceof TableColumn.SpanProvider) {
                        // E.g. getSpan() 3: this column takes its own width plus the widths of the
                        // next two single-value columns, which are set to 0.
                        spansAcross = ((TableColumn.SpanProvider) column).getSpan() - 1;
                        spanStartParams = params;
                    }
                } else {
                    params.width = 0;
                    spanStartParams.width += width;
                    // When the last merged column is reached, the span ends and the next column
                    // starts fresh.
                    if (--spansAcross < 1) {
                        spanStartParams = null;
                    }
                }
                view.setGravity(column.getGravity());
            }
        }
    }

    /**
     * Bind the given row to all it's column holders by attaching item to bind with holder created for
     * the column.
     * @param row to bind to columns holder for specified row.
     * @param holders to bind data with.
     */
    public void bindRow(ColumnModelBase row, ArrayList holders) {
        for (Object holder1 : holders) {
            ColumnCell holder = (ColumnCell) holder1;
            holder.bind(row);
        }
    }

    public void saveRows() {
        extension.collapseCurrent(rows);
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup p) {
        ColumnModelBase row = (ColumnModelBase) rows.get(position);
        ArrayList cells; // holders related to each column
        // Holders are created only for newly inflated views and kept in the view tag. Recycled
        // views reuse them and are bound to the new row below.
        if (convertView == null) {
            convertView = inflater.inflate(layoutId, p, false);
            cells = createHolders(convertView, row);
            convertView.setTag(cells);
        } else {
            cells = (ArrayList) convertView.getTag();
        }

        // getSize() true shows the details view and hides the right group; false does the
        // opposite.
        boolean isRowSelected = row.getSize();
        final View rightGroupView = convertView.findViewById(ViewIds.rightGroup);
        if (rightGroupView != null) {
            boolean visible = !isRowSelected;
            BaseUIUtil.setVisibleOrInvisible(rightGroupView, visible);
        }
        final View detailsView = convertView.findViewById(ViewIds.details);
        if (detailsView != null) {
            BaseUIUtil.setVisibleOrInvisible(detailsView, isRowSelected);
        }
        // The expand indicator is touched only when the adapter has a real expander; its
        // visibility then follows row.getFilter().
        if (RowExpander.isRealExpander(extension)) {
            View view = convertView.findViewById(ViewIds.expandIndicator);
            if (view != null) {
                BaseUIUtil.setVisibleOrGone(view, row.getFilter());
            }
        }
        bindRow(row, cells);
        return convertView;
    }

    public ArrayList createHolders(View convertView, ColumnModelBase row) {
        ArrayList result = new ArrayList(columns.size());
        final boolean isSortableWebAppRows = WebAppColumn.containsWebAppColumns(columns);
        for (Object column : columns) {
            result.add(((TableColumn) column).createHolder(convertView, isSortableWebAppRows));
        }
        // The expander cell, when there is one, is added after all column holders, so it is bound
        // last.
        if (extension != null) {
            ColumnCell viewHolder = extension.createCellForRow(convertView, row);
            if (viewHolder != null) {
                result.add(viewHolder);
            }
        }
        return result;
    }

    public void toggleRow(int rowIndex) {
        extension.expand(rowIndex, rows);
    }

    public ColumnModelBase getSelectedRow() {
        return extension.getCurrentRow(rows);
    }

    @Override
    public ColumnModelBase getItem(int position) {
        return (ColumnModelBase) rows.get(position);
    }

    /**
     * Same as @see getItem, but without casting redundancy
     * @param position to get row from
     * @return regular row
     */
    public ColumnModelBase getRowAt(int position) {
        return (ColumnModelBase) rows.get(position);
    }

    public RowExpander createExtension() {
        return RowExpander.NONE;
    }


    /**
     * Notify adapter to reload and redraw rows.
     *
     */
    public void refreshOnUiThread() {
        getActivity().runOnUiThread(notifyChangedTask);
    }

    @Override
    public void notifyDataSetInvalidated() {
        // Must be called on the UI thread; the check runs before listeners are notified.
        BaseUIUtil.checkUiThread();
        super.notifyDataSetInvalidated();
    }

    /**
     * Invalidate list forcing to create new views.
     */
    public void refreshInvalidatedOnUiThread() {
        // The thread check happens before posting, so this is also meant to be called on the UI
        // thread.
        BaseUIUtil.checkUiThread();
        getActivity().runOnUiThread(notifyInvalidatedTask);
    }

    /**
     * @param newExpander - new expander to be added/replace
     */
    public void addExpander(ExpandableItem newExpander) {
        extension.applyExpanderUpdate(newExpander, rows, context);
    }

    /**
     * @return list of the rows which should be drawn in the UI list.
     */
    public ArrayList getRows() {
        return rows;
    }

    public void setColumns(TableColumn... columns) {
        // Copies the array, so later changes to the caller's array do not affect the adapter.
        this.columns = new ArrayList<>(columns.length);
        Collections.addAll(this.columns, columns);
    }
}
