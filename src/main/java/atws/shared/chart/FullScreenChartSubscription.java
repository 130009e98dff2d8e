/*
 * Links a Record to an OrderTypeSupplier subscription for a full-screen chart. The constructor
 * takes the ChartSubscription from the activity's state and restores it with the record's key and
 * the record, so that state must already be a ChartSubscription. setSubscription must come before
 * subscribe, unsubscribe, detach and forwardData, because all four use the stored subscription.
 * forwardData registers an updatable and then attaches the record; detach registers null instead.
 */
package atws.shared.chart;

import android.app.Activity;

import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.StatefulActivityBase;

import control.Record;

import records.OrderTypeSupplier;
import subscription.RecordUpdatable;
import utils.Logger2;

/**
 * Subscribes a full screen chart's subscription to the record updates.
 */
public class FullScreenChartSubscription {

    public final StatefulActivityBase activity;
    public final Record record;
    public OrderTypeSupplier subscription;

    public FullScreenChartSubscription(StatefulActivityBase activity, Record record) {
        this.record = record;
        this.activity = activity;
        ChartSubscription state = getChartActivity();
        state.restore(record.getKey(), record);
    }

    public void setSubscription(OrderTypeSupplier t) {
        this.subscription = t;
    }

    public OrderTypeSupplier getSubscription() {
        return subscription;
    }

    public void subscribe() {
        Record record = this.record;
        record.subscribe(subscription);

        Logger2.debug("FullScreenChartSubscription subscribed", true);
    }

    public void unsubscribe() {
        Record record = this.record;
        record.unsubscribe(subscription);

        Logger2.debug("FullScreenChartSubscription unsubscribed", true);
    }

    public void detach(Activity activity) {
        subscription.register(null);
    }

    public void forwardData(RecordUpdatable recordUpdatable) {
        subscription.register(recordUpdatable);
        subscription.attach(this.record);
    }

    public ChartSubscription getChartActivity() {
        Object object = this.activity.getState();
        // The cast throws ClassCastException if the activity's state is some other type.
        return (ChartSubscription) object;
    }
}
