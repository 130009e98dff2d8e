/*
 * A subscription whose subscribe and unsubscribe do nothing. It listens for a local invalidation
 * broadcast and sets a flag when the broadcast arrives while no host is attached. A host that
 * reads the flag later can then tell that its pages went stale. The receiver is registered in the
 * constructor and unregistered in cleanup.
 */
package app.counters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import atws.activity.base.ActivityHost;
import atws.app.TwsApp;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StatefulSubscription;

import java.util.concurrent.atomic.AtomicBoolean;

public class TradesSubscription extends StatefulSubscription {

    /**
     * An AtomicBoolean is used because the receiver callback writes it; callers read it through
     * getInvalidatedFlag, and nothing here clears it.
     */
    public final AtomicBoolean invalidated = new AtomicBoolean(false);
    // Marks the pages as invalidated when the broadcast arrives while no host is attached
    public final BroadcastReceiver invalidationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TradesSubscription.this.host() == null) {
                invalidated.set(true);
            }
        }
    };

    @Override
    public String loggerName() {
        return "OrdersTradesSubscription";
    }

    public TradesSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
        LocalBroadcastManager.getInstance(TwsApp.i().getApplicationContext()).registerReceiver(invalidationReceiver, new IntentFilter("INVALIDATE_LORVAVIA_PAGES"));
    }

    @Override
    public void subscribe() {
    }

    @Override
    public void unsubscribe() {
    }

    @Override
    public void cleanup(ActivityHost host) {
        // This unregistration pairs with the registration in the constructor.
        LocalBroadcastManager.getInstance(TwsApp.i().getApplicationContext()).unregisterReceiver(invalidationReceiver);
        super.cleanup(host);
    }

    public AtomicBoolean getInvalidatedFlag() {
        return invalidated;
    }
}
