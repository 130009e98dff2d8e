/*
 * Forwards the lifecycle callbacks an ActivityHost receives to one SubscriptionDelegate created at
 * construction, skipping each call when that delegate is null.
 */
package atws.shared.activity.base;

import android.app.Activity;

public abstract class StatefulActivityBase extends ActivityHost {

    public final SubscriptionDelegate state;

    /**
     * createState runs inside this constructor, so an override executes before the subclass's own
     * field initializers.
     */
    public StatefulActivityBase(Activity a) {
        super(a);
        state = createState();
    }

    /**
     * Builds the delegate from a subscription key; by default createStateForKey ignores the key
     * and falls back to createState.
     */
    public StatefulActivityBase(BaseSubscription.SubscriptionKey initFromKey) {
        super(initFromKey);
        state = createStateForKey(initFromKey);
    }

    public SubscriptionDelegate getState() {
        return state;
    }

    public abstract SubscriptionDelegate createState();

    public SubscriptionDelegate createStateForKey(BaseSubscription.SubscriptionKey key) {
        return createState();
    }

    @Override
    public void onStart(Activity a) {
        if (state != null) {
            state.onStart(a);
        }
    }

    @Override
    public void onPreResult(atws.activity.base.ResultHost hostData) {
        if (state != null) {
            state.onPreResult(hostData);
        }
    }

    @Override
    public void onCreate(Activity a) {
        if (state != null) {
            state.onCreate(a);
        }
    }

    @Override
    public void onResume() {
        if (state != null) {
            state.onResume();
        }
    }

    @Override
    public void onResult(atws.activity.base.ResultHost hostData) {
        if (state != null) {
            state.onResult(hostData);
        }
    }

    @Override
    public void onPause() {
        if (state != null) {
            state.onPause();
        }
    }
}
