/*
 * List adapter for FYI rows that remembers which row is expanded, and in which state, in the
 * FyiListTableModel and expands it again after every data change. Expansion requests come from row
 * clicks, from expandForOrigin and from fragment resume; each stores its target in the model. The
 * autoExpandCount guard stops re-expansion from repeating until the row count changes or the guard
 * is reset. The inner expander creates row holders with the list logic's subscription, and a
 * default StateHost forwards row state events to hooks that subclasses can override.
 */
package atws.shared.fyi;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.activity.base.StateHost;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.ModelTableAdapter;
import atws.shared.ui.table.RowExpander;
import atws.shared.ui.table.TableDataModel;

import resources.ViewIds;

import java.util.List;

import model2.ColumnModelBase;

import text.StringUtils;

import utils.Logger2;

public abstract class BaseFyiTableModelAdapter extends ModelTableAdapter {

    /**
     * Used by the row view factory to reach the subscription for each new row holder.
     */
    public final BaseFyiListLogic listLogic;
    /**
     * Run after an auto-expand matched a row; BaseFyiListLogic sets it to scroll to that row.
     */
    public Runnable expandCallback;
    /**
     * Stays 0 until the first auto-expand, then holds the row count and blocks further
     * auto-expansion until the row count changes or resetAutoExpand() is called.
     */
    public int autoExpandCount = 0;

    /**
     * Volatile so a value written on one thread is seen on others; it is only set and read here.
     */
    public volatile boolean suspended;

    public BaseFyiTableModelAdapter(Activity activity, BaseFyiListLogic listLogic, int viewIdHeader, BaseFyiRowAdapter rowLayouts, TableDataModel model) {
        super(activity, model, viewIdHeader, rowLayouts);
        this.listLogic = listLogic;
    }

    @Override
    public void updateRowVisibility(ColumnModelBase row, View view) {
      onRowClicked((FyiTableRow) row, view);
    }

    public void onRowClicked(FyiTableRow row, View view) {}

    @Override
    public TableDataModel createModel(ModelTableAdapter adapter) {
        return new FyiListTableModel(this);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // The listener is set on every bind so a recycled view acts on its current position; each
        // row layout must contain the FYI_ROW view, or findViewById gives null and this throws.
        view = super.getView(position, view, parent);
        view.findViewById(ViewIds.FYI_ROW).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRowVisible(position);
            }
        });
        return view;
    }

    private void expandDefaultIfNeeded() {
        // Runs after every notify. It returns immediately once an auto-expand has happened for the
        // current row count or when there are no rows.
        if (autoExpandCount > 0 && autoExpandCount == getVisibleRows().size()) {
            return;
        }
        List<FyiTableRow> rows = (List<FyiTableRow>) getVisibleRows();
        int rowCount = rows.size();
        if (rowCount > 0) {
            FyiListTableModel tableModel = (FyiListTableModel) getModel();
            String targetId = tableModel.getExpandedId();
            FyiTableRow.FyiRowState openState = tableModel.getExpandedState();
            int targetIndx = -1;

            // An empty expanded id leaves targetIndx at -1, so no row is expanded on this pass;
            // rows are matched by getRowId.
            if (StringUtils.isNotEmpty(targetId)) {
                for (int i = 0; i < rowCount; i++) {
                    FyiTableRow row = rows.get(i);
                    if (StringUtils.areEqual(row.getRowId(), targetId)) {
                        targetIndx = i;
                        break;
                    }
                }
            }

            // This is set before expandRow, so any notify it triggers returns at the guard above.
            // It is set even when no row matches; a later change in the row count allows a retry.
            autoExpandCount = rowCount;
            if (targetIndx > -1) {
                // Example: guard 0, 5 rows, stored id on row 2. The guard becomes 5, row 2 is
                // expanded, and if its state differs from the stored one the default row is chosen
                // instead; the callback then scrolls. A later notify with 5 rows returns early,
                // while one with 6 rows runs this again.
                isRowVisible(targetIndx);
                FyiTableRow expandedRow = (FyiTableRow) getExpandedRow();
                if (expandedRow.getState() != openState) {
                    expandDefaultRow(rows);
                }
                Runnable callback = expandCallback;
                if (callback != null) {
                    callback.run();
                }
            }
        }
    }

    /** Set before the fragment resumes: the latest unread FYI (the default row) opens then. */
    public void setExpandLatestUnread(boolean expandLatestUnread) {
        this.expandLatestUnread = expandLatestUnread;
    }

    /** The fragment is back: the remembered row, or when asked the latest unread one, expands again. */
    public void onFragmentResume() {
        // Clearing the guard lets the next notify expand the remembered row again even when the
        // row count is unchanged.
        resetAutoExpand();
        if (expandLatestUnread) {
            expandDefaultRow(getVisibleRows());
        }
    }

    /**
     * Read only in onFragmentResume; false unless setExpandLatestUnread changed it.
     */
    public boolean expandLatestUnread;

    public void resetAutoExpand() {
        autoExpandCount = 0;
    }

    /**
     * findRowFor picks the row, and null means nothing happens. Otherwise its state is refreshed
     * and stored in the model before the change is announced, so the notify-driven auto-expand
     * targets it.
     */
    public void expandDefaultRow(List rows) {
        FyiTableRow row = (FyiTableRow) findRowFor(rows);
        if (row != null) {
            row.refreshState();
            selectRow(row);
            notifyChange();
        }
    }

    /**
     * Storing id and state in the model lets expandDefaultIfNeeded find the same row again after
     * the data changes.
     */
    public void selectRow(FyiTableRow row) {
        FyiListTableModel tableModel = (FyiListTableModel) getModel();
        tableModel.setExpandedId(row.getRowId());
        tableModel.setExpandedState(row.getState());
    }

    public void setSuspended(boolean pSuspended) {
        suspended = pSuspended;
    }

    public boolean isSuspended() {
        return suspended;
    }

    /**
     * ON_RESUME_NOTIFICATION stores the id as OPENED and clears the guard, so the following notify
     * auto-expands it. ROW_CLICK expands by visible index at once, and USER_REQUESTED_DISCLAIMER
     * only refreshes.
     */
    public void expandForOrigin(Origin origin, String fyiId) {
        switch (origin) {
            case ON_RESUME_NOTIFICATION: {
                Logger2.debug("FyiListLogic: requested to expand FYI with ID=" + fyiId);
                FyiListTableModel tableModel = (FyiListTableModel) getModel();
                tableModel.setExpandedId(fyiId);
                tableModel.setExpandedState(FyiTableRow.FyiRowState.OPENED);
                resetAutoExpand();
                notifyChange();
                break;
            }
            case ROW_CLICK:
                // indexOfFyi gives -1 when no visible row has that id.
                int indx = indexOfFyi(fyiId);
                isRowVisible(indx);
                break;
            case USER_REQUESTED_DISCLAIMER:
                notifyChange();
                break;
            default:
                break;
        }
    }

    public void setExpandCallback(Runnable runnable) {
        expandCallback = runnable;
    }

    /**
     * Compares item ids, whereas expandDefaultIfNeeded compares row ids; the first match wins.
     */
    public int indexOfFyi(String fyiId) {
        List<FyiTableRow> rows = (List<FyiTableRow>) getVisibleRows();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getItem().getId().equals(fyiId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void notifyDataSetChanged() {
        // Every change, and likewise every invalidation below, runs the auto-expand check after
        // the base notification, subject to the autoExpandCount guard.
        super.notifyDataSetChanged();
        expandDefaultIfNeeded();
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
        expandDefaultIfNeeded();
    }

    @Override
    public RowExpander defaultExpandLogic() {
        return new RowViewFactory();
    }

    /**
     * Linear search of the visible rows by item id; null when the row is absent or hidden.
     */
    public FyiTableRow findRowById(String rowId) {
        for (FyiTableRow row : (List<FyiTableRow>) getVisibleRows()) {
            if (row.getItem().getId().equals(rowId)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Builds row holders bound to the list logic's subscription and keeps the model's expanded id
     * in step with each expansion.
     */
    public class RowViewFactory extends RowExpander {

        @Override
        public ColumnCell createCell(View rowView, int siteId) {
            return new BaseFyiRowAdapter.FyiRowViewHolder(rowView, getListLogic(BaseFyiTableModelAdapter.this).getSubscription());
        }

        @Override
        public ColumnCell createCellForRow(View view, ColumnModelBase row) {
            return createRowHolder(view, (FyiTableRow) row);
        }

        public ColumnCell createRowHolder(View rowView, FyiTableRow model) {
            return ((BaseFyiRowAdapter) layout).createViewHolder(rowView, getListLogic(BaseFyiTableModelAdapter.this).getSubscription());
        }

        @Override
        public boolean expand(int siteId, List rows) {
            // If the base expand fails, the default row is chosen. Otherwise the row at siteId is
            // stored as the expanded one.
            boolean expanded = super.expand(siteId, rows);
            if (!expanded) {
                expandDefaultRow(rows);
            } else {
                selectRow((FyiTableRow) rows.get(siteId));
            }
            return expanded;
        }

        @Override
        public void onExpansionChanged() {
            // Each expansion change refreshes the adapter, which runs the auto-expand check again.
            notifyChange();
        }

        @Override
        public StateHost getSubscription() {
            return new DefaultRowCallbacks();
        }
    }

    private static BaseFyiListLogic getListLogic(BaseFyiTableModelAdapter adapter) {
        return adapter.listLogic;
    }

    /**
     * Maps StateHost calls to three empty hooks: clearPendingState to onOpened, unsubscribe to
     * onToggled, subscribe to onValueChanged. Keys and values are cast to String, so other types
     * throw ClassCastException. The key is the name of FyiRowState.OPENED; createState and
     * findStateByTag give null.
     */
    public static class DefaultRowCallbacks implements StateHost {

        @Override
        public String getSubscriptionKey() {
            return FyiTableRow.FyiRowState.OPENED.name();
        }

        @Override
        public void clearPendingState(Object key) {
            onOpened((String) key);
        }

        @Override
        public void unsubscribe(Object key, boolean stored) {
            onToggled((String) key, stored);
        }

        public void onToggled(String key, boolean stored) {}

        @Override
        public String createState(ColumnModelBase row) {
            return null;
        }

        @Override
        public String findStateByTag(String tag) {
            return null;
        }

        @Override
        public void subscribe(Object key, Object value) {
            onValueChanged((String) key, (String) value);
        }

        public void onValueChanged(String key, String value) {}

        public void onOpened(String key) {}
    }

    /**
     * Why a disclaimer or expansion was requested; expandForOrigin branches on it.
     * BaseFyiListLogic sends ROW_CLICK for list clicks and ON_RESUME_NOTIFICATION from
     * expandPendingFyi.
     */
    public enum Origin {
        ON_RESUME_NOTIFICATION,
        ROW_CLICK,
        USER_REQUESTED_DISCLAIMER
    }
}
