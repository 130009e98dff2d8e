/*
 * Binds a fixed-column table adapter to a TableDataModel and carries out the model's
 * table-controller requests on the UI thread. reload binds the adapter: it sets `bound` to true,
 * makes the adapter the model's listener and subscribes. pauseUpdates and destroy unbind it. While
 * bound and still the model's listener, the model's items are the active rows; otherwise a
 * snapshot copied at pause time is used. Scrolling goes to the host when the host is a
 * ScrollTarget. Title and loading views are refreshed on every onDataChanged.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import java.util.List;

import amc.table.ListState;

import model2.ArrayListBase;
import model2.ColumnModelBase;

import utils.Logger2;

public abstract class FixedColumnTableModelAdapter extends BaseFixedColumnTableRowAdapter implements TableController {
    public final UiHost uiHost;
    public final TableDataModel dataModel;
    public final ScrollTarget scrollTarget;
    public boolean bound;
    /**
     * Rows shown while unbound, filled by pauseUpdates from the live model items.
     */
    public ArrayListBase snapshot = new ArrayListBase();

    public FixedColumnTableModelAdapter(UiHost parent, TableDataModel dataModel, int normalRowId, int mainListHeaderRowId, int mainListPinnedHeaderRowId, ColumnLayout columnsLayout) {
        super(parent, normalRowId, mainListHeaderRowId, mainListPinnedHeaderRowId, columnsLayout);
        // A host that is not a ScrollTarget gets the no-op target, which select then checks in
        // order to skip scrolling.
        this.scrollTarget = parent instanceof ScrollTarget ? (ScrollTarget) parent : ScrollTarget.NO_OP;
        this.uiHost = parent;
        // createDataModel is abstract and is called from this constructor, before subclass fields
        // are initialised, so implementations must not depend on them.
        this.dataModel = dataModel != null ? dataModel : createDataModel(this);
    }

    @Override
    public void setSort(ExpanderRow expander) {
        // The expander update is applied to the displayed rows, with the host as context.
        expandLogic.applyExpanderUpdate(expander, getDisplayedRows(), uiHost);
    }

    @Override
    public void animateRefresh(final boolean showMain, final  int speedInSecond, final Runnable r) {
        // animateRefresh → UI thread → performAnimateRefresh → onAnimateRefresh, which does
        // nothing unless overridden.
        runOnUi(() -> performAnimateRefresh(showMain, speedInSecond, r));
    }

    @Override
    public void redraw() {
    }

    /** Shows the message briefly over the table (duration: a Toast length). */
    @Override
    public void showMessage(String s, int duration) {
        runOnUi(() -> android.widget.Toast.makeText(dataModel.getContext(), s, duration).show());
    }

    public void onAnimateRefresh(boolean showMain, int speedInSecond, Runnable runnable) {
    }

    public boolean isBound() {
        // Both conditions are needed. Once another object takes the model's listener slot, this
        // adapter counts as unbound and falls back to its snapshot.
        return bound && dataModel.getListener() == this;
    }

    /** The table's view shows the model's rows while the adapter is bound to it. */
    public boolean isViewAttached() {
        return isBound();
    }

    public abstract TableDataModel createDataModel(FixedColumnTableModelAdapter adapter);

    public UiHost getUiHost() {
        return this.uiHost;
    }

    /** The host of the table (getUiHost). */
    public UiHost getActivityModel() {
        return getUiHost();
    }

    public ArrayListBase getActiveRows() {
        // Example: after pauseUpdates, this returns the snapshot until reload rebinds the adapter.
        return isBound() ? dataModel.getItems() : snapshot;
    }

    public final void collapseAll() {
        expandLogic.collapseAllRows(getActiveRows());
    }

    public final void performAnimateRefresh(boolean showMain, int speedInSecond, Runnable runnable) {
        onAnimateRefresh(showMain, speedInSecond, runnable);
    }

    public final void scrollToRow(int index) {
        scrollTarget.scrollTo(index);
    }

    public void postToModel(Runnable runnable) {
        dataModel.postRunnable2(runnable);
    }

    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
        // The title is filled at once from the model. After that, onDataChanged refreshes it.
        titleView.setText(dataModel.selectNext());
    }

    public TextView titleView;

    @Override
    public TableDataModel getModel() {
        return dataModel;
    }

    @Override
    public void clearSelection() {
        if (RowExpander.isRealExpander(expandLogic)) {
            // Collapsing runs only when a real expander is present. A false result from runOnUi is
            // logged rather than retried.
            if (!runOnUi(this::collapseAll)) {
                Logger2.err("BaseFixedColumnTableModelAdapter.fireExpandedKeyDeleted() runOnUiThread failed. on " + this);
            }
        }
    }

    @Override
    public void select(final int index) {
        if (scrollTarget  == ScrollTarget.NO_OP) return;
        runOnUi(() -> scrollToRow(index));
    }

    @Override
    public void redrawRow(int pos) {
        // pos indexes the displayed rows, and that row is redrawn through the parent's showDetail.
        super.showDetail((ColumnModelBase) getDisplayedRows().get(pos));
    }

    @Override
    public void reload() {
        // The order here is bind flag, then listener, then subscribe, so any callbacks produced by
        // subscribing already find isBound true.
        bound = true;
        dataModel.setListener(this);
        dataModel.subscribe();
        Logger2.debug("Table model bind done", true);
    }

    @Override
    public List getRows() {
        return getActiveRows();
    }

    @Override
    public void pauseUpdates() {
        // The active rows are copied before `bound` is cleared. Copying afterwards would make
        // getActiveRows return the snapshot itself, so clearing it would empty the copy.
        snapshot.clear();
        snapshot.addAllItems(getActiveRows());
        bound = false;
        dataModel.setListener(null);
        Logger2.debug("Table model unbind done", true);
    }

    @Override
    public void onDataChanged() {
        if (titleView != null) {
            titleView.setText(dataModel.selectNext());
        }
        updateLoadingView();
    }

    public TextView loadingView;

    /**
     * The view that shows the model's message (loading, empty or error) while its list is not
     * loaded; it is hidden once the model is LOADED.
     */
    public void setLoadingView(TextView loadingView) {
        this.loadingView = loadingView;
        updateLoadingView();
    }

    public void updateLoadingView() {
        final TextView view = loadingView;
        if (view != null) {
            // The view shows the model's message in any state other than LOADED. Once the state is
            // LOADED, the text is cleared and the view is GONE.
            final boolean show = dataModel.getState() != ListState.LOADED;
            view.setText(show ? dataModel.getMessage() : "");
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Tears the adapter down: it no longer takes the model's changes and drops pending updates.
     */
    public void destroy() {
        bound = false;
        dataModel.setListener(null);
        // Passing null to removeCallbacksAndMessages drops every pending callback and message on
        // the pacer.
        pacer.removeCallbacksAndMessages(null);
    }

    /** Same as destroy(). */
    public void onDestroy() {
        destroy();
    }

    @Override
    public void applyExpandState(String uid) {
        if (RowExpander.isRealExpander(expandLogic)) {
            // The expand state for this uid is forced onto whichever rows are active, live or
            // snapshot.
            expandLogic.forceUpdate(uid, getActiveRows());
        }
    }

    @Override
    public void resumeUpdates() {
        // This only notifies the parent of a change. It does not rebind the model; reload does
        // that.
        super.notifyChange();
    }

    @Override
    public void redrawRows(int[] indices) {
        for (int index : indices) {
            redrawRow(index);
        }
    }

    @Override
    public void showDetail(final ColumnModelBase row) {
        super.showDetail(row);
    }

}
