/*
 * Abstraction over the screen that hosts a table. It gives the activity, view lookup and posting
 * work to the UI thread. Two variants exist: a fragment-backed host that reaches everything
 * through an ActivityHost and may have no activity, and an activity-backed host that holds the
 * activity directly.
 */
package atws.shared.ui.table;

import android.app.Activity;
import android.view.View;

import atws.activity.base.ActivityHost;

import utils.Logger2;

public interface UiHost {

    Activity activity();

    View findViewById(int id);

    boolean runOnUiThread(Runnable r);

    /**
     * Delegates to an ActivityHost, whose activity can be null, for example before attachment.
     */
    static class FragmentUiHost implements UiHost {
        public final ActivityHost activityHost;
        public FragmentUiHost(ActivityHost activityHost) {
            this.activityHost = activityHost;
        }

        /** A section fragment of a screen (every such fragment here is an ActivityHost). */
        public FragmentUiHost(atws.activity.base.SectionFragment fragment) {
            // Casts the fragment, so passing one that is not an ActivityHost throws
            // ClassCastException.
            this((ActivityHost) fragment);
        }

        @Override
        public Activity activity() {
            return activityHost.getActivity();
        }

        @Override
        public View findViewById(int id) {
            return activityHost.findViewById(id);
        }

        @Override
        public boolean runOnUiThread(Runnable r) {
            // Returns false when there is no activity or when any exception escapes, which is
            // logged; otherwise it returns true.
            try {
                Activity act = activity();
                if (act != null) {
                    act.runOnUiThread(r);
                    return true;
                }
            } catch (Exception e) {
                Logger2.error("error: " + e);
            }
            return false;
        }
    }

    static class ActivityUiHost implements UiHost {
        public final Activity act;
        public ActivityUiHost(Activity act) {
            this.act = act;
        }

        @Override
        public Activity activity() {
            return act;
        }

        @Override
        public View findViewById(int id) {
            return act.findViewById(id);
        }

        @Override
        public boolean runOnUiThread(Runnable r) {
            // Always reports success, whereas FragmentUiHost reports false when no activity is
            // attached.
            act.runOnUiThread(r);
            return true;
        }
    }
}
