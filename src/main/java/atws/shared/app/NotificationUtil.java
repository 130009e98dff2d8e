package atws.shared.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

/**
 * Posting and clearing the app's status bar notifications.
 */
public final class NotificationUtil {

    /** Tag of the notifications that a start (login, session) posts, e.g. "session expired". */
    public static final String STARTUP_TAG = "startup";

    private NotificationUtil() {
    }

    public static void notify(NotificationManager manager, int id, Notification notification) {
        if (manager != null && notification != null) {
            manager.notify(id, notification);
        }
    }

    /** Removes every notification of the app (at logout). */
    public static void clearAll(Context context) {
        NotificationManager m = manager(context);
        if (m != null) {
            m.cancelAll();
        }
    }

    /** Removes the notifications of an earlier start, once the app is opened again. */
    public static void cancelStartupNotifications(Context context) {
        NotificationManager m = manager(context);
        if (m == null) {
            return;
        }
        for (StatusBarNotification n : m.getActiveNotifications()) {
            if (STARTUP_TAG.equals(n.getTag())) {
                m.cancel(n.getTag(), n.getId());
            }
        }
    }

    private static NotificationManager manager(Context context) {
        return context == null ? null : (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
