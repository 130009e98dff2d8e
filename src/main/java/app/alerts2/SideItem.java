/*
 * Boolean row whose value the panel's bindSide fills from an alert: true when the alert's time in
 * force is GTD.
 */
package app.alerts2;

import app.alerts.Alert;

import atws.shared.activity.orders.OrderEntryHost;

public class SideItem extends OrderFormPanel.ItemRow {
    public final OrderFormPanel owner;

    public SideItem(OrderFormPanel panel, int owner, OrderEntryHost host, int payload, boolean change) {
        panel.super(owner, host, payload, change);
        this.owner = panel;
    }

    @Override
    public void applyValue(Object value) {
        owner.bindSide((Alert) value, this);
    }

}
