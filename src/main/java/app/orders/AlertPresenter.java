package app.orders;

import java.util.ArrayList;
import java.util.List;

import account.Account;
import amc.table.ListState;
import app.alerts.AlertsSubscription;
import app.tagging.FieldTags;
import messages.BaseRequest;
import model2.ColumnModelBase;
import model2.ListViewModel;
import orders.AlertsCallback;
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

    /** Subscribes the alerts of the current account; each reply (the whole list) makes the rows again. */
    @Override
    public void onStart() {
        super.onStart();
        Account account = getController().getCurrentAccount();
        if (account != null) {
            getController().alertsSubscription().subscribe(account, m_callback);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AlertsSubscription alerts = getController().alertsSubscription();
        if (alerts.getAccount() != null) {
            alerts.unsubscribe();
        }
    }

    private final AlertsCallback m_callback = new AlertsCallback() {
        @Override
        public void onFail(String errorMessage) {
            runWhenReady(() -> getViewModel().setState(ListState.ERROR, errorMessage));
        }

        @Override
        public void onAlerts(final List<BaseRequest> alerts) {
            runWhenReady(() -> {
                List rows = new ArrayList();
                for (BaseRequest alert : alerts) {
                    OrderRecord3 record = new OrderRecord3(alert);
                    record.orderId = FieldTags.ALERT_ID.getValue(alert);
                    rows.add(getIdentity().createRow(record, null));
                }
                getViewModel().getItems().copyFrom(rows);
                getViewModel().setState(rows.isEmpty() ? ListState.EMPTY : ListState.LOADED, null);
                getViewModel().fireReloaded();
            });
        }
    };

    /** Asks for the alerts again: the list restarts when it runs. */
    public void refresh() {
        onStop();
        onStart();
    }
}
