package atws.shared.activity.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the actions of a subscription that need an activity (e.g. opening a stored web page) until one is bound:
 * {@link #refresh()} runs them when the host has an activity and tells them it is gone otherwise. An action leaves
 * the list when it completes.
 */
public class ActivityOwner {

    private final ActivityHost m_host;
    private final List<ActivityHost.ActivityAction> m_actions = new ArrayList<>();

    public ActivityOwner(ActivityHost host) {
        m_host = host;
    }

    public static ActivityHost getHost(ActivityOwner owner) {
        return owner.m_host;
    }

    public void add(ActivityHost.ActivityAction action) {
        synchronized (m_actions) {
            m_actions.add(action);
        }
        refresh();
    }

    public void remove(ActivityHost.ActivityAction action) {
        synchronized (m_actions) {
            m_actions.remove(action);
        }
    }

    public List<ActivityHost.ActivityAction> pendingActions() {
        synchronized (m_actions) {
            return new ArrayList<>(m_actions);
        }
    }

    /** Runs the pending actions when the host has an activity; otherwise tells them that it is gone. */
    public void refresh() {
        Activity activity = m_host.activity();
        for (ActivityHost.ActivityAction action : pendingActions()) {
            if (activity != null) {
                action.onActivityReady();
            } else {
                action.onActivityGone();
            }
        }
    }

    /** A link to the app itself: the stored web page of that name (if any) opens once there is an activity. */
    public void handleLink(String webAppFileName) {
        if (webAppFileName != null) {
            add(new ActivityRetryTask(this, m_host, true, webAppFileName, null));
        } else {
            refresh();
        }
    }
}
