/*
 * Shows a long toast with the message in the activity of the callback's task.
 * AlertCreateCallback.showToast posts it to the main thread.
 */
package app.alerts2;

import android.widget.Toast;

class ShowToastRunnable implements Runnable {
    final AlertCreateCallback callback;
    final String message;

    ShowToastRunnable(AlertCreateCallback callback, String aMessage) {
        this.callback = callback;
        message = aMessage;
    }

    @Override
    public void run() {
        Toast.makeText(callback.task.activity, message, Toast.LENGTH_LONG).show();
    }
}
