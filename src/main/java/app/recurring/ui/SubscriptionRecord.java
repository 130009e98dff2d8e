/*
 * A table row model that pairs a fixed recurring investment with a record that setRecord can
 * replace.
 */
package app.recurring.ui;

import atws.shared.recurringinvestment.RecurringInvestment;

import control.Record;

import model2.ColumnModelBase;

public final class SubscriptionRecord extends ColumnModelBase {
    public final RecurringInvestment subscription;
    /**
     * Not final, unlike subscription, so the row can be bound to a new record later.
     */
    public Record record;

    public SubscriptionRecord(RecurringInvestment rsubscription, Record rrecord) {
        subscription = rsubscription;
        record = rrecord;
    }

    public final Record getRecord() {
        return record;
    }

    public final void setRecord(Record ptc) {
        record = ptc;
    }

    public final RecurringInvestment getSubscription() {
        return subscription;
    }
}
