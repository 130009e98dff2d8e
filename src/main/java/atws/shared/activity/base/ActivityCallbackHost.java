package atws.shared.activity.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * A subscription that runs callbacks which need an activity: a callback runs at once when an activity is bound,
 * otherwise when the next one binds, and it stays pending until it reports {@link ActivityCallback#done()}.
 */
public abstract class ActivityCallbackHost extends BaseSubscription {

    private final List<ActivityCallback> m_pendingCallbacks = new ArrayList<>();

    public ActivityCallbackHost(Activity activity) {
        super(activity);
    }

    public ActivityCallbackHost(SubscriptionKey key) {
        super(key);
    }

    public ActivityCallbackHost(SubscriptionKey key, boolean createHandler) {
        super(key, createHandler);
    }

    /** Work for the activity of this subscription. */
    public abstract class ActivityCallback {

        public abstract void onActivity(Activity activity);

        /** Runs on the UI thread with the bound activity, or once one binds. */
        public void execute() {
            synchronized (m_pendingCallbacks) {
                if (!m_pendingCallbacks.contains(this)) {
                    m_pendingCallbacks.add(this);
                }
            }
            runOnUiThread(ActivityCallbackHost.this::runPendingCallbacks);
        }

        /** The callback did its work: it is not run again. */
        public void done() {
            synchronized (m_pendingCallbacks) {
                m_pendingCallbacks.remove(this);
            }
        }
    }

    private void runPendingCallbacks() {
        Activity activity = activity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        List<ActivityCallback> callbacks;
        synchronized (m_pendingCallbacks) {
            callbacks = new ArrayList<>(m_pendingCallbacks);
        }
        for (ActivityCallback callback : callbacks) {
            callback.onActivity(activity);
        }
    }

    @Override
    public void onBind(Activity activity) {
        super.onBind(activity);
        runPendingCallbacks();
    }
}
