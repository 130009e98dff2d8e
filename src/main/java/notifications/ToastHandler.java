package notifications;

import android.app.Activity;

/**
 * Shows the toasts that arrived while no screen was up.
 */
public interface ToastHandler {

    void showPendingToasts(Activity activity);

    void clear();
}
