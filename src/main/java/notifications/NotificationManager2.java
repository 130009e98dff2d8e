package notifications;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import atws.shared.app.AppHost;
import atws.shared.bulletin.BulletinsMessageHandler;

import utils.Logger2;

/**
 * The login helper's notifications: events posted during the login (e.g. db.LoginEvent) wait until
 * the start is complete and a screen is attached, then go out in order to the log of the session.
 * Its config tells the screens whether demo notifications are on (in demo mode), which hides the
 * bulletins.
 */
public class NotificationManager2 {

    /** Whether the demo notifications are on. */
    public static class Config {
        private final boolean m_enabled;

        public Config(boolean enabled) {
            m_enabled = enabled;
        }

        public boolean isEnabled() {
            return m_enabled;
        }
    }

    private final AppHost m_host;
    private final Object m_loginCallback;
    private final List<Object> m_pending = new ArrayList<>();
    private WeakReference<Activity> m_activity;
    private boolean m_started;
    private BulletinsMessageHandler m_bulletinsHandler;

    public NotificationManager2(AppHost host, Object loginCallback) {
        m_host = host;
        m_loginCallback = loginCallback;
    }

    /** The bulletins of the session, made on first use. */
    public synchronized BulletinsMessageHandler getBulletinsHandler() {
        if (m_bulletinsHandler == null) {
            m_bulletinsHandler = new BulletinsMessageHandler(m_host);
        }
        return m_bulletinsHandler;
    }

    public Config getConfig() {
        return new Config(m_host != null && m_host.isDemoMode());
    }

    public void post(Object event) {
        synchronized (m_pending) {
            m_pending.add(event);
        }
        deliverIfReady();
    }

    public void attach(Activity activity) {
        m_activity = activity == null ? null : new WeakReference<>(activity);
        deliverIfReady();
    }

    public void onStartup() {
        m_started = true;
        deliverIfReady();
    }

    /** A new login starts over: pending events are dropped and the start must complete again. */
    public void reset() {
        synchronized (m_pending) {
            m_pending.clear();
        }
        m_started = false;
    }

    private void deliverIfReady() {
        Activity activity = m_activity == null ? null : m_activity.get();
        if (!m_started || activity == null) {
            return;
        }
        List<Object> events;
        synchronized (m_pending) {
            events = new ArrayList<>(m_pending);
            m_pending.clear();
        }
        for (Object event : events) {
            Logger2.log("NotificationManager2: " + event + " on " + activity.getClass().getSimpleName());
        }
    }
}
