package core;

import app.alerts.AlertRecord;

import orders.OrderRecord3;

/**
 * An alert of the alerts list as its row hands it out: its record's state, and whether it is on.
 */
public class FileSinkImpl extends AlertRecord {

    public FileSinkImpl(OrderRecord3 record) {
        super(record);
    }

    /** A record that says nothing about it counts as inactive. */
    public boolean isActive() {
        return Boolean.TRUE.equals(getActive());
    }
}
