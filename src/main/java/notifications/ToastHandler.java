package notifications;

import android.app.Activity;

import db.UserApplicationContext;

/**
 * Shows the toasts that arrived while no screen was up.
 */
public interface ToastHandler {

    void showPendingToasts(Activity activity);

    /** Queues a toast that arrived without a screen. */
    void addToast(UserApplicationContext toast);

    void clear();
}
