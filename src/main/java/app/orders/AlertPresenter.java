package app.orders;

import java.util.List;

import model2.ColumnModelBase;
import model2.ListViewModel;
import orders.JaltaVioSubscription;
import orders.OrderRecord3;
import utils.BaseDataRecord;
import utils.ValueComparator;

/**
 * The logic of the alerts list: alerts are kept in the order in which they arrive, each alert
 * has one row, and a refresh asks for the list again.
 */
public class AlertPresenter extends OrderListBase {

    public AlertPresenter(ListViewModel model, OrderIdentity identity) {
        super(model, identity, false);
    }

    @Override
    public ValueComparator getComparator(List list) {
        return null;
    }

    /** Alerts come through the alerts storage, not through an orders subscription. */
    @Override
    public JaltaVioSubscription getOrdersSubscription() {
        return null;
    }

    /** How many rows show the alert of that key. */
    @Override
    public int countFor(Object key) {
        int count = 0;
        for (Object row : getViewModel().getItems()) {
            OrderRecord3 record = row instanceof BaseOrderRow ? ((BaseOrderRow) row).getRecord() : null;
            if (record != null && key != null && key.equals(record.getKey())) {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean isFilteredOut(BaseDataRecord record, ColumnModelBase row) {
        return false;
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }

    /** Asks for the alerts again: the list restarts when it runs. */
    public void refresh() {
        onStop();
        onStart();
    }
}
