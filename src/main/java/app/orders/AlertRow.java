package app.orders;

import app.alerts.AlertFields;
import app.alerts.AllocationStateStorage;
import orders.OrderRecord3;

/**
 * A row of the alerts list: one alert, its name over its conditions and state. A row without a
 * record is an auxiliary (filler) row.
 */
public class AlertRow extends OrderRowItem {

    public AlertRow(OrderRecord3 record, BaseOrderRow parent) {
        super(record, parent);
    }

    public boolean isAuxiliary() {
        return getRecord() == null;
    }

    /** The name of the alert. */
    public String getName() {
        OrderRecord3 record = getRecord();
        return record != null ? AlertFields.read(record.source).getName() : null;
    }

    @Override
    public String getPrimaryText() {
        return getName();
    }

    /** The alert's conditions and its state (Active, Triggered, ...). */
    @Override
    public String getSecondaryText() {
        OrderRecord3 record = getRecord();
        if (record == null) {
            return null;
        }
        AllocationStateStorage alert = new AllocationStateStorage(record.source);
        return alert.conditionText() + " (" + alert.alert.getState() + ")";
    }

    public Long getOrderId() {
        return orderId();
    }

    public core.FileSinkImpl getAlert() {
        OrderRecord3 record = getRecord();
        return record != null ? new core.FileSinkImpl(record) : null;
    }
}
