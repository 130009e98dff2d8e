/*
 * Tracks one subscription key and its data and ties subscribing to whether the screen is resumed.
 * subscribe only records the key while paused; onResume marks the delegate resumed and subscribes
 * with the stored key, and onPause unsubscribes but keeps key and data so the next onResume can
 * subscribe again. Subclasses do the real work in onSubscribe and onUnsubscribe.
 */
package atws.shared.activity.base;

import android.app.Activity;

import text.Logger;
import text.StringUtils;

import utils.Logger2;
import utils.NamedLogger;

public abstract class SubscriptionDelegate {
    public Object key;
    public Object data;

    /**
     * getLogName is called while this field is initialized, during construction, before subclass
     * fields are set.
     */
    public final Logger logger = new NamedLogger(getLogName() + "@" + hashCode());

    public boolean subscribed;
    public boolean resumed;

    public void unsubscribeKey(Object key) {
        unsubscribe(key, false);
    }

    /**
     * With forceUnsubscribe, key and data are cleared even when not subscribed; otherwise a key
     * that differs from the stored one only logs a warning, and onUnsubscribe still runs with the
     * passed key.
     */
    public void unsubscribe(Object key, boolean forceUnsubscribe) {
        if (forceUnsubscribe) {
            this.key = null;
            this.data = null;
        }

        if (!subscribed) {
            return;
        }

        if (!forceUnsubscribe && !StringUtils.areEqual(key, this.key)) {
            Logger2.warning("Attempt to unsubscribe with wrong key! Curr:" + this.key + " uns:" + key);
        }

        onUnsubscribe(key);
        subscribed = false;
    }

    public void subscribe(Object newKey, Object data) {
        // Null keys are ignored, and subscribing again with the key already active does nothing,
        // so onResume can call this repeatedly.
        if (newKey == null) {
            return;
        }
        if (StringUtils.areEqual(newKey, this.key) && subscribed) {
            return;
        }

        this.key = newKey;
        this.data = data;

        if (resumed) {
            subscribed = true;
            onSubscribe();
        }
    }

    public Object getSubscriptionKey() {
        return key;
    }

    public abstract void onUnsubscribe(Object key);

    public void onResult(atws.activity.base.ResultHost result) {
    }

    public abstract void onSubscribe();

    public abstract void onCreate(Activity a);

    /**
     * Sets key and data without touching subscribed or resumed, so nothing subscribes until
     * onResume or subscribe runs.
     */
    public void restore(Object key, Object data) {
        this.key = key;
        this.data = data;
    }

    /** The key and data of the subscription (null, null: none); the same as restore. */
    public void setSubscription(Object key, Object data) {
        restore(key, data);
    }

    public final Logger getLogger() {
        return logger;
    }

    public abstract String getLogName();

    public void onResume() {
        resumed = true;
        subscribe(key, data);
    }

    public void onPause() {
        resumed = false;
        unsubscribeKey(key);
    }

    public abstract void onStart(Activity a);

    public Object getData() {
        return data;
    }

    public void onPreResult(atws.activity.base.ResultHost result) {
    }

    public boolean isSubscribed() {
        return subscribed;
    }
}
