package atws.shared.ui.table;

import android.view.View;

import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.StateHost;

import common.ExpandableItem;

import control.ConnectionController;

import i8.AppState;
import text.StringUtils;

import java.util.List;

import model2.ColumnModelBase;

import utils.Logger2;

/**
 * Tracks at most one expanded row through currentKey, which holds a row index and a row id. The
 * index is tried first, and the id is the fallback when rows have shifted.
 */
public abstract class RowExpander {
    public AppState currentKey;
    /**
     * No-op expander: it never expands, creates no cells and has no subscription. isRealExpander
     * tells it apart from a working expander.
     */
    public static final RowExpander NONE = new RowExpander() {
        @Override
        public boolean expand(int rowIdx, List<ColumnModelBase> rowModels) {
            return false;
        }

        @Override
        public CellHolder createCell(View view, int viewId) {
            return null;
        }

        @Override
        public CellHolder createCellForRow(View view, ColumnModelBase row) {
            return null;
        }

        @Override
        public void onExpansionChanged() {
        }

        @Override
        public void applyExpanderUpdate(ExpandableItem data, List<ColumnModelBase> rows, UiHost host) {
        }

        @Override
        public ExpandedRowSubscription getSubscription() {
            return null;
        }

    };

    /**
     * The update is applied on the UI thread, so the key is read when the runnable runs, not when
     * the data arrived.
     */
    public void applyExpanderUpdate(final ExpandableItem data, final List<ColumnModelBase> rows, UiHost host) {
        host.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppState key = keyOf(RowExpander.this);
                if (key != null) {
                    ColumnModelBase row = findRowByKey(RowExpander.this, key, rows);
                    // Data is applied only if the key still resolves to a row, that row's
                    // getFilter() is true and the data matches its getMaxSize(). Otherwise it is
                    // dropped and only logged under secure reconnect.
                    if (row != null && row.getFilter() && data.matches(row.getMaxSize())) {
                        if (row.isRowEnabled()) {
                            row.setExpander(data);
                        } else {
                            Logger2.info("couldBeExpanded comes with delay - delayed collapse of expanded row");
                            // If isRowEnabled() turned false before the update arrived, the row is
                            // collapsed instead of updated. onRowUpdated still runs for it.
                            applyKey(RowExpander.this, rows, key);
                        }
                        onRowUpdated(row);
                        if (ConnectionController.isExtLogEnabled()) {
                            Logger2.log("Expander updated" + data.toDebugString(), true);
                        }
                    } else {
                        if (ConnectionController.isExtLogEnabled()) {
                            Logger2.info("Failed to apply expander data ROW not found! loc" + key +
                                    data.toDebugString());
                        }
                    }
                } else {
                    if (ConnectionController.isExtLogEnabled()) {
                        Logger2.info("Expand logic ignore update loc == null!" + data.getId());
                    }
                }
            }
        });
    }

    public abstract ColumnCell createCell(View view, int viewId);

    public abstract ColumnCell createCellForRow(View view, ColumnModelBase row);

    public boolean expand(int rowIdx, List<ColumnModelBase> rowModels) {
        // Expanding the row that is already current returns false and changes nothing.
        return expandRow(rowIdx, rowModels, false);
    }

    /**
     * Returns true only when an expansion took place. currentCollapsed true allows the current key
     * to be expanded again, as setExpanded does after locating the row by id.
     */
    public final boolean expandRow(int rowIdx, List<ColumnModelBase> rowModels, boolean currentCollapsed) {
        // Seeds currentKey from the first getFilter() row when no key is set, so that row is
        // collapsed below.
        selectFirstExpanded(rowModels);
        ColumnModelBase row = rowModels.get(rowIdx);
        String id = row.selectNext();
        // Rows whose getSize() is true are refused before any state changes.
        if (row.getSize()) {
            Logger2.error("Attempt to expand aux row!", new Exception());
            return false;
        }
        AppState loc = new AppState(rowIdx, id);
        AppState prevKey = currentKey;
        if (!currentCollapsed && StringUtils.areEqual(prevKey, loc)) {
            return false;
        }
        // The previous row is collapsed first, which clears currentKey, so only one row keeps a
        // subscription.
        collapseRow(rowModels, prevKey);
        row.setHidden(true);
        currentKey = loc;
        // Needs a non-null subscription. NONE overrides expand, so it never gets here.
        setExpandState(id, getSubscription().createState(row), row.getFilter());
        onExpansionChanged();
        return true;
    }

    /**
     * Force-unsubscribes the current key and unhides every getFilter() row, not only the tracked
     * one.
     */
    public void collapseAllRows(List<ColumnModelBase> rowModels) {
        StateHost sub = getSubscription();
        sub.unsubscribe(sub.getSubscriptionKey(), true);
        for (ColumnModelBase row : rowModels) {
            if (row.getFilter()) {
                row.setHidden(false);
            }
        }
        currentKey = null;
        onExpansionChanged();
    }

    public abstract StateHost getSubscription();

    public String getCurrentKeyName() {
        return currentKey == null ? null : currentKey.key();
    }

    public AppState getCurrentKey() {
        return currentKey;
    }

    /**
     * A row is expandable when its selectNext() id is non-empty. This may also set currentKey as a
     * side effect.
     */
    public boolean isExpandable(int rowIdx, List<ColumnModelBase> rowModels) {
        selectFirstExpanded(rowModels);
        ColumnModelBase record = rowModels.get(rowIdx);
        return StringUtils.isNotEmpty(record.selectNext());
    }

    /**
     * flag true subscribes the state under the key found for the id, and false unsubscribes it. A
     * null subscription or empty id only logs a warning.
     */
    public final void updateExpandState(String id, Object state, boolean flag, boolean forceUpdate) {
        StateHost sub = getSubscription();
        if (sub != null && !StringUtils.isEmpty(id)) {
            if (flag) {
                Object key = sub.findStateByTag(id);
                sub.subscribe(key, state);
            } else {
                Object key = sub.findStateByTag(id);
                sub.unsubscribe(key, forceUpdate);
            }
        } else {
            Logger2.warning("Row expand while subscription or key not defined!");
        }
    }

    /**
     * The first row with the id wins. With updateSelectedRow, a match becomes currentKey, even
     * when it is a getSize() row that returns null. No match clears currentKey.
     */
    public final ColumnModelBase findRow(String keyStr, List<ColumnModelBase> rowModels, boolean updateSelectedRow) {
        int size = rowModels.size();
        for (int idx = 0; idx < size; idx++) {
            ColumnModelBase row = rowModels.get(idx);
            if (StringUtils.stringsEqual(row.selectNext(), keyStr)) {
                if (updateSelectedRow) {
                    currentKey = new AppState(idx, keyStr);
                }
                return !rowModels.get(idx).getSize() ? rowModels.get(idx) : null;
            }
        }
        if (updateSelectedRow) {
            currentKey = null;
        }
        return null;
    }

    public void forceUpdate(String id, List<ColumnModelBase> rowModels) {
        StateHost sub = getSubscription();
        if (sub == null) {
            Logger2.warning("Row force update while subscription not defined!");
            return;
        }
        if (id == null) {
            Logger2.warning("Row force update while key not defined!");
            return;
        }
        // The key is looked up before findRow refreshes currentKey, and the pending state is
        // cleared afterwards.
        Object key = sub.findStateByTag(id);
        findRow(id, rowModels, true);
        sub.clearPendingState(key);
    }

    public ColumnModelBase getCurrentRow(List<ColumnModelBase> rowModels) {
        return resolveRow(currentKey, rowModels);
    }

    /**
     * Acts only when no key is set, and skips rows with a null id. It returns null whenever a key
     * already exists.
     */
    public final ColumnModelBase selectFirstExpanded(List<ColumnModelBase> rowModels) {
        if (currentKey == null) {
            int size = rowModels.size();
            for (int idx = 0; idx < size; idx++) {
                ColumnModelBase row = rowModels.get(idx);
                if (row.getFilter()) {
                    String id = row.selectNext();
                    if (id != null) {
                        currentKey = new AppState(idx, id);
                        return row;
                    } else {
                        continue;
                    }
                }
            }
        }
        return null;
    }

    public abstract void onExpansionChanged();

    /**
     * Fast path when the index is in range and the id still matches. Otherwise it searches by id,
     * which rewrites or clears currentKey.
     */
    public final ColumnModelBase resolveRow(AppState loc, List<ColumnModelBase> rowModels) {
        if (loc == null) {
            return null;
        }
        if (loc.index() < rowModels.size()) {
            ColumnModelBase row = rowModels.get(loc.index());
            if (StringUtils.stringsEqual(row.selectNext(), loc.key())) {
                return row;
            }
        }
        return findRow(loc.key(), rowModels, true);
    }

    public void onRowUpdated(ColumnModelBase expanderRow) {
    }

    /**
     * Select last expanded row, not necessarily row that is expanded right now.
     *
     * @param currentRowIdx      - index of expanded row on the list.
     * @param currentRowId       - id of expanded row.
     * @param itemsForDisplaying - rows on the list.
     */
    public void setExpanded(List<ColumnModelBase> itemsForDisplaying, String currentRowId, int currentRowIdx) {
        // An out-of-range index gives null and falls through to the search by id.
        ColumnModelBase selectedCurrentRow = (currentRowIdx >= 0 && currentRowIdx < itemsForDisplaying.size()) ? itemsForDisplaying.get(currentRowIdx) : null;
        // check if need to keep expand of row with this currentRowIdx
        if (selectedCurrentRow != null && selectedCurrentRow.getFilter() && StringUtils.areEqual(getSubscription().getSubscriptionKey(), selectedCurrentRow.getMaxSize()) && StringUtils.stringsEqual(currentRowId, selectedCurrentRow.selectNext())) {
            currentKey = new AppState(currentRowIdx, currentRowId);
            expandRow(currentKey.index(), itemsForDisplaying, false);
        } else { // Locate row for keep expand
            // If the id is not found, currentKey stays null and nothing is expanded.
            findRow(currentRowId, itemsForDisplaying, true);
            if (currentKey != null) {
                expandRow(currentKey.index(), itemsForDisplaying, true);
            }
        }
    }

    /**
     * Only sets the key to the first getFilter() row. It neither touches subscriptions nor calls
     * onExpansionChanged.
     */
    public void restoreExpanded(List<ColumnModelBase> rowModels) {
        for (int idx = 0; idx < rowModels.size(); idx++) {
            ColumnModelBase row = rowModels.get(idx);
            if (row.getFilter()) {
                currentKey = new AppState(idx, row.selectNext());
                break;
            }
        }
    }

    public void collapseCurrent(List<ColumnModelBase> rowModels) {
        selectFirstExpanded(rowModels);
        collapseRow(rowModels, currentKey);
        onExpansionChanged();
    }

    /**
     * A null loc does nothing. Otherwise currentKey is cleared even when no row resolves.
     */
    public final void collapseRow(List<ColumnModelBase> rowModels, AppState loc) {
        if (loc != null) {
            ColumnModelBase rowModel = resolveRow(loc, rowModels);
            if (rowModel != null) {
                rowModel.setHidden(false);
                ExpandableItem expanderData = rowModel.getExpander();
                if (expanderData != null) {
                    expanderData.release();
                }
                rowModel.setExpander(null);
                // Subscription state is dropped only when hasMultipleValues() is false.
                if (!rowModel.hasMultipleValues()) {
                    setExpandState(loc.key(), null, false);
                }
            }
            currentKey = null;
        }
    }

    public final void setExpandState(String id, Object state, boolean flag) {
        updateExpandState(id, state, flag, false);
    }

    public static boolean isRealExpander(RowExpander expander) {
        return ((expander != null) && (expander != NONE));
    }

    public static AppState keyOf(RowExpander expander) {
        // The expander must be non-null.
        return expander.currentKey;
    }

    public static void applyKey(RowExpander expander, List<ColumnModelBase> rows, AppState loc) {
        expander.collapseRow(rows, loc);
    }

    public static ColumnModelBase findRowByKey(RowExpander expander, AppState loc, List<ColumnModelBase> rows) {
        return expander.resolveRow(loc, rows);
    }

}
