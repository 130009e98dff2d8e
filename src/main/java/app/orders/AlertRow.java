package app.orders;

import orders.OrderRecord3;

/**
 * A row of the alerts list: one alert. A row without a record is an auxiliary (filler) row.
 */
public class AlertRow extends BaseOrderRow {

    public AlertRow(OrderRecord3 record, BaseOrderRow parent) {
        super(record, parent);
    }

    public boolean isAuxiliary() {
        return getRecord() == null;
    }

    /** The name of the alert: its label, else its symbol. */
    public String getName() {
        OrderRecord3 record = getRecord();
        if (record == null) {
            return null;
        }
        String label = record.getDisplayLabel();
        return label != null && label.length() > 0 ? label : getSymbol();
    }

    public Long getOrderId() {
        return orderId();
    }

    public core.FileSinkImpl getAlert() {
        OrderRecord3 record = getRecord();
        return record != null ? new core.FileSinkImpl(record) : null;
    }
}
