package atws.shared.activity.base;

import android.app.Activity;

import atws.activity.base.ActivityHost;
import atws.activity.base.Refreshable;
import atws.shared.util.BaseUIUtil;

/**
 * The subscription of a fragment: it knows the shown fragment ({@link #host}), tells it when the data changed, and
 * keeps a loading and an error state for it.
 */
public abstract class FragmentSubscription extends BaseSubscription {

    /** The shown fragment, or null. */
    public volatile ActivityHost host;

    public FragmentSubscription(SubscriptionKey key) {
        super(key);
    }

    @Override
    public void bindHost(ActivityHost host) {
        this.host = host;
    }

    @Override
    public void unbindHost(ActivityHost host) {
        if (this.host == host) {
            this.host = null;
        }
    }

    /** Asks the shown fragment (when it can refresh) to show the data again, on the UI thread. */
    public void notifyDataChanged() {
        runOnUiThread(() -> {
            ActivityHost h = host;
            if (h instanceof Refreshable) {
                ((Refreshable) h).refresh();
            }
        });
    }

    /** Whether the data is being loaded. */
    public class LoadingState {
        private volatile boolean m_loading;

        public void start() {
            m_loading = true;
        }

        public void stop() {
            m_loading = false;
        }

        public boolean isLoading() {
            return m_loading;
        }
    }

    /** The last error, shown in a dialog over the fragment's activity. */
    public class ErrorState {
        private volatile String m_message;

        public void show(String message, ActivityHost host) {
            m_message = message;
            Activity activity = host == null ? null : host.getActivity();
            if (activity != null && message != null) {
                runOnUiThread(() -> BaseUIUtil.createSimpleDialog(activity, message, null).show());
            }
        }

        public String message() {
            return m_message;
        }
    }
}
