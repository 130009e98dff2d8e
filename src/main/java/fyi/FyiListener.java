package fyi;

import feature.fyi.lib.model.FYINotification;

import java.util.List;

/**
 * Hears of the FYI notifications of the user as the data service loads and receives them.
 */
public interface FyiListener {

    /** The loaded notifications were dropped (logout). */
    void onCleared();

    /** A page of notifications came in (FYINotification items). */
    void onNotificationsLoaded(List list);

    /** A new notification came in, with the log ids that it answers. */
    void onNotificationReceived(FYINotification notification, List fyiLogIds);

    /** The number of unread notifications changed. */
    void onCountChanged(int count);

    /** Notifications (their ids) went away. */
    void onRemoved(List ids);
}
