package atws.shared.fyi;

import java.util.List;

import atws.shared.util.BadgeUtil;
import feature.fyi.lib.model.FYINotification;
import fyi.FyiDataService;
import fyi.FyiListener;

/**
 * Counts the user's unread FYI notifications while a paid session is logged in: it hears the count of the FYI data
 * service from the paid login on, and forgets it (and the app badge) at logout.
 */
public final class FyiUnreadCounterMgr implements FyiListener {

    public static final FyiUnreadCounterMgr INSTANCE = new FyiUnreadCounterMgr();

    private volatile int m_count;

    private FyiUnreadCounterMgr() {
    }

    /** The unread count as text; "0" when there is none. */
    public static String getCountWithZero() {
        return String.valueOf(INSTANCE.m_count);
    }

    /** No unread FYIs any more: the count and the app badge go back to zero. */
    public static void resetBadge() {
        INSTANCE.m_count = 0;
        BadgeUtil.clear();
    }

    /** A paid session logged in: the count follows the data service. */
    public void onPaidLogin(FyiDataService handler) {
        handler.removeListener(this);
        handler.addListener(this);
    }

    /** The session ends: the count stops following the data service and starts again from zero. */
    public void resetState(FyiDataService handler) {
        handler.removeListener(this);
        m_count = 0;
    }

    @Override
    public void onCountChanged(int count) {
        m_count = Math.max(0, count);
    }

    @Override
    public void onCleared() {
        m_count = 0;
    }

    @Override
    public void onNotificationsLoaded(List list) {
    }

    @Override
    public void onNotificationReceived(FYINotification notification, List fyiLogIds) {
    }

    @Override
    public void onRemoved(List ids) {
    }
}
