package notifications;

import android.app.Activity;

import db.AsyncMessage;

/**
 * Shows the server's asynchronous messages as a dialog on the current screen.
 */
public interface DialogHandler {

    void onMessage(AsyncMessage message);

    /** The dialog on screen, or null. */
    Object getDialog();

    void clear();

    void dismissDialog(Activity activity);

    void updateDialog(Activity activity);
}
