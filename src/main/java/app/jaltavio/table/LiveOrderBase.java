/*
 * Table data model for live orders that hands its subscription lifecycle to an OrderListBase
 * presenter. That presenter must be set through setPresenter before subscribe or unsubscribe is
 * called, because both call it directly.
 */
package app.jaltavio.table;

import app.orders.OrderIdentity;
import app.orders.OrderListBase;
import atws.shared.ui.table.ModelTableAdapter;
import atws.shared.ui.table.TableDataModel;

public abstract class LiveOrderBase extends TableDataModel implements OrderIdentity {

    public OrderListBase presenter;

    public LiveOrderBase() {
        this(null);
    }

    public LiveOrderBase(ModelTableAdapter adapter) {
        super(adapter);
    }

    @Override
    public void subscribe() {
        presenter.subscribe();
    }

    @Override
    public void unsubscribe() {
        // The base table unsubscribes first, and the presenter stops its feed afterwards.
        super.unsubscribe();
        presenter.unsubscribe();
    }

    public void setPresenter(OrderListBase presenter) {
        this.presenter = presenter;
    }

    public OrderListBase getPresenter() {
        return presenter;
    }

    /** Selects the row of the order id; a table that shows a selection overrides it. */
    public void selectRow(String id) {
    }
}
