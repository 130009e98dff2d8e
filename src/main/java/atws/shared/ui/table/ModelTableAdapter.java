/*
 * Connects a TableDataModel to the table view and switches between live and frozen rows. reload
 * binds the adapter as the model's listener and subscribes, pauseUpdates copies the current rows
 * into unboundRows and unbinds, and getActiveRows picks the model's items or that copy depending
 * on isActiveModel. Selection helpers work through the layout's columns that hold multiple values,
 * while scrolling, refresh callbacks and row collapsing are posted through runOnUi.
 */
package atws.shared.ui.table;

import android.app.Activity;
import android.widget.Toast;

import atws.activity.base.ActivityHost;
import atws.shared.util.BaseUIUtil;

import model2.ArrayListBase;
import model2.ColumnModelBase;

import utils.Logger2;

import java.util.List;

/**
 * Base controller class to bridge specific data model with view.
 */
public class ModelTableAdapter extends TextViewColumn implements TableController {

    /**
     * Set by reload and cleared by pauseUpdates; isActiveModel additionally requires the model's
     * listener to still be this adapter.
     */
    public boolean bound;
    /**
     * Snapshot of the rows shown while unbound, so the table keeps displaying data after
     * pauseUpdates.
     */
    public ArrayListBase unboundRows = new ArrayListBase();
    public final TableDataModel model;
    public final ScrollTarget scrollTarget;

    public ModelTableAdapter(ActivityHost host, TableDataModel model, int queuePriority, TableColumn ... columns) {
        this(host, model, queuePriority, new ColumnLayout(ColumnLayout.toList(columns)));
    }

    public ModelTableAdapter(Activity host, TableDataModel model, int queuePriority, TableColumn ... columns) {
        this(host, model, queuePriority, new ColumnLayout(ColumnLayout.toList(columns)));
    }

    /**
     * When no model is passed, createModel(this) is called from the constructor, so an override
     * runs before subclass fields are initialized; a host that is not a ScrollTarget gets
     * ScrollTarget.NO_OP, which turns select into a no-op.
     */
    public ModelTableAdapter(Activity host, TableDataModel model, int queuePriority, ColumnLayout columnLayout) {
        super(host, queuePriority, columnLayout);
        this.scrollTarget = host instanceof ScrollTarget ? (ScrollTarget)host : ScrollTarget.NO_OP;
        this.model = (model == null ? createModel(this) : model);
        refreshHeader();
    }

    public ModelTableAdapter(ActivityHost host, TableDataModel model, int queuePriority, ColumnLayout columns) {
        super(host, queuePriority, columns);
        this.scrollTarget = host instanceof ScrollTarget ? (ScrollTarget)host : ScrollTarget.NO_OP;
        this.model = (model == null ? createModel(this) : model);
        refreshHeader();
    }

    @Override
    public void setSort(ExpanderRow exp) {
        super.applySort(exp);
    }

    @Override
    public void animateRefresh(final boolean animate, final int targetPos, final Runnable callback) {
        runOnUi(new Runnable() {
            @Override public void run() {
                onReady(animate, targetPos, callback);
            }
        });
    }

    @Override
    public String getDisplayText() {
        return model.selectNext();
    }

    public void onReady(boolean animate, int targetPos, Runnable callback) {
        
    }

    public boolean isActiveModel() {
        return bound && model.getListener() == this;
    }

    public void refreshRows() {
        setRows(getActiveRows());
    }

    /** The table shows compact rows. */
    public boolean isCompact() {
        return false;
    }

    @Override
    public TableDataModel getModel() {
        return model;
    }

    public TableDataModel createModel(ModelTableAdapter controller) {
        return new TableDataModel(controller);
    }

    /**
     * Returns the selected index of the last multi-valued column in layout order, or 0 when there
     * is none.
     */
    public int getLastSelectedRow() {
        int result = 0;
        List<TableColumn> columns = getLayoutRows();
        for (TableColumn col : columns) {
            if (col.hasMultipleValues()) {
                result = col.getSelectedIndex();
            }
        }
        return result;
    }

    /**
     * Collapses rows only when the expander is a real one, on the UI thread, over the rows
     * currently shown.
     */
    @Override
    public void clearSelection() {
        if (RowExpander.isRealExpander(expandLogic)) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    expandLogic.collapseAllRows(getActiveRows());
                }
            });
        }
    }

    /**
     * Same walk as getLastSelectedRow: the last multi-valued column wins, and null is returned
     * when there is none.
     */
    public String getSelectedText() {
        String result = null;
        List<TableColumn> columns = getLayoutRows();
        for (TableColumn col : columns) {
            if (col.hasMultipleValues()) {
                result = col.currentValue();
            }
        }
        return result;
    }

    public ColumnModelBase getCurrentState() {
        return findRowFor(getActiveRows());
    }

    @Override
    public void select(int pos) {
        if (scrollTarget != ScrollTarget.NO_OP) {
            runOnUi(() -> getHost(ModelTableAdapter.this).scrollTo(pos));
        }
    }
    public ArrayListBase getActiveRows() {
        return isActiveModel() ?
                model.getItems() :
                unboundRows;
    }

    /**
     * Unlike the getters, only the first multi-valued column takes the value, and the header is
     * refreshed just for it.
     */
    public void setSelectedText(String buf) {
        List<TableColumn> columns = getLayoutRows();
        for (TableColumn col : columns) {
            if (col.hasMultipleValues()) {
                col.selectValue(buf);
                refreshHeader();
                break;
            }
        }
    }

    @Override
    public List getRows() {
        return getActiveRows();
    }

    @Override
    public void reload() {
        bound = true;
        model.setListener(this);
        model.subscribe();
        Logger2.log("Table model bind done", true);
    }

    @Override
    public void notifyDataSetInvalidated() {
        BaseUIUtil.checkUiThread();
        super.notifyDataSetInvalidated();
    }

    /**
     * The copy must be taken while still bound, because getActiveRows switches to unboundRows as
     * soon as bound is false.
     */
    @Override
    public void pauseUpdates() {
        unboundRows.clear();
        unboundRows.copyFrom(getActiveRows());
        bound = false;
        model.setListener(null);
        Logger2.log("Table model unbind done", true);
    }

    @Override
    public void showDetail(ColumnModelBase model) {
        super.onRowClicked(model);
    }

    /**
     * Only redraws; it does not rebind, so the rows stay the frozen copy until reload is called.
     */
    @Override
    public void resumeUpdates() {
        notifyChange();
    }

    /**
     * The model's rows at these indices changed.
     */
    @Override
    public void redrawRows(int[] indices) {
        notifyRowsChanged(indices);
    }

    /**
     * A row was added at the index.
     */
    @Override
    public void redrawRow(int index) {
        notifyRowChanged(index);
    }

    @Override
    public boolean isColumnVisible(int position) {
        return isRowVisible(position);
    }

    /**
     * Reports whether the row at the index is expanded; it does not change the row.
     */
    @Override
    public boolean expandRowAt(int index) {
        return isRowExpanded(index);
    }

    @Override
    public void showMessage(String message, int duration) {
        Toast.makeText(activity(), message, duration).show();
    }

    public static ScrollTarget getHost(ModelTableAdapter modelTableAdapter) {
        return modelTableAdapter.scrollTarget;
    }
}
