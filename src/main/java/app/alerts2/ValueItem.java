/*
 * Row whose value comes from the alert's display value through the panel's static bindValue, shown
 * as a Boolean by ItemRow.
 */
package app.alerts2;

import app.alerts.Alert;

import atws.shared.activity.orders.OrderEntryHost;

public class ValueItem extends OrderFormPanel.ItemRow {
    public final OrderFormPanel owner;

    public ValueItem(OrderFormPanel panel, int owner, OrderEntryHost host, int payload, boolean change) {
        panel.super(owner, host, payload, change);
        this.owner = panel;
    }

    @Override
    public void applyValue(Object value) {
        OrderFormPanel.bindValue((Alert) value, this);
    }

}
