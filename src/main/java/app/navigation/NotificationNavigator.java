package app.navigation;

import android.content.Context;

/**
 * Shows a notification for the given id.
 */
public interface NotificationNavigator {
    /**
     * The int id selects the notification shown in this Context.
     */
    void showNotification(Context context, int alertId);
}
