/*
 * Orders table model whose presenter is a FilterableModel built in the constructor from a
 * contract, order filters and a sort mode, with sort by group as the default. Each fired data, row
 * or table change goes to the base model first and then to every refresh listener. A reload also
 * reports the orders screen to login telemetry. Row expand and collapse pass through the same
 * fireRowChanged path.
 */
package app.jaltavio.table;

import control.LoginTelemetryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import app.contracts.ConidExchange;
import app.orders.FilterableModel;
import app.orders.FilteredOrderList;
import model2.ListViewModel;

public abstract class OrdersTableModel extends OrdersTableBase {

    public final List refreshListeners = new ArrayList();

    public OrdersTableModel(ConidExchange ce, List orderFilters) {
        this(ce, orderFilters, FilteredOrderList.SORT_BY_GROUP);
    }

    public OrdersTableModel(ConidExchange ce, List orderFilters, int sortBy) {
        // createModel runs here, during construction, so an override of it runs before any
        // subclass fields are set.
        setPresenter(createModel(ce, orderFilters, sortBy));
    }

    public void addRefreshListener(Runnable listener) {
        // A listener is stored once, but it runs on every call, so adding it again only runs it at
        // once.
        if (!refreshListeners.contains(listener)) {
            refreshListeners.add(listener);
        }
        listener.run();
    }

    public void removeRefreshListener(Runnable listener) {
        refreshListeners.remove(listener);
    }

    /** A load error of the orders, shown as the list's error state. */
    public void onError(String message) {
        setListState(amc.table.ListState.ERROR, message);
    }

    /** The model is done: its orders are unsubscribed and its refresh listeners dropped. */
    public void destroy() {
        unsubscribe();
        refreshListeners.clear();
    }

    public final void notifyListeners() {
        // Listeners run in the order they were added, on the thread that fired the change.
        refreshListeners.forEach((Consumer<Runnable>) Runnable::run);
    }

    @Override
    public void fireDataChanged(int state, int servedByThread) {
        super.fireDataChanged(state, servedByThread);
        notifyListeners();
        // Only a reload reports the screen; row and table changes do not.
        if (state == ListViewModel.EVENT_RELOADED) {
            LoginTelemetryManager.getInstance().setScreenForReport("orders");
        }
    }

    @Override
    public void fireRowsChanged(int[] rows) {
        super.fireRowsChanged(rows);
        notifyListeners();
    }

    @Override
    public void fireRowChanged(int row) {
        super.fireRowChanged(row);
        notifyListeners();
    }

    @Override
    public void fireRowsRemoved(int[] rows) {
        super.fireRowsRemoved(rows);
        notifyListeners();
    }

    @Override
    public void fireTableChanged() {
        super.fireTableChanged();
        notifyListeners();
    }

    public FilterableModel createModel(ConidExchange ce, List orderFilters, int sortBy) {
        return new FilterableModel(this, this, ce, getRefreshId(), orderFilters, sortBy, getCacheKey(), getFilterKey(), true, null, null, null);
    }

    public String getCacheKey() {
        return "c\u001eo";
    }

    public void setModel(ConidExchange ce) {
        ((FilterableModel)getPresenter()).setConidExchange(ce);
    }

    public ConidExchange getModel() {
        return ((FilterableModel)getPresenter()).getConidExchange();
    }

    /** Shows the row at index expanded (its content under it) and redraws it. */
    public void expandRow(int index) {
        setRowExpanded(index, true);
    }

    public void collapseRow(int index) {
        setRowExpanded(index, false);
    }

    private void setRowExpanded(int index, boolean expanded) {
        ((model2.ColumnModelBase) getRows().get(index)).setExpandedAndNotify(expanded);
        fireRowChanged(index);
    }
}
