/*
 * Row filled from the alert's toggle value through the panel's bindToggle. On every panel refresh
 * it is locked whenever the condition list has conditions.
 */
package app.alerts2;

import app.alerts.Alert;

import atws.shared.activity.orders.OrderEntryHost;

public class ToggleItem extends OrderFormPanel.ItemRow {
    public final OrderFormPanel owner;

    public ToggleItem(OrderFormPanel panel, int owner, OrderEntryHost host, int payload, boolean change) {
        panel.super(owner, host, payload, change);
        this.owner = panel;
    }

    @Override
    public void applyValue(Object value) {
        owner.bindToggle((Alert) value, this);
    }

    @Override
    public void onUpdate() {
        setLocked(owner.conditionList.hasConditions());
    }
}
