/*
 * Queues toast data and shows it in the current activity on the UI thread. addToast and clear post
 * checkToasts, which needs an activity and a ready app listener. showPendingToasts then shows
 * every queued toast in order and empties the queue, but only in activities that allow async
 * toasts.
 */
package atws.shared.app;

import android.app.Activity;

import atws.activity.base.ActivityUiHost;

import db.UserApplicationContext;

import notifications.ToastHandler;

import control.ConnectionController;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues async toasts until an activity that allows them can show them.
 */
public class AsyncToastManager implements ToastHandler {

  public final List toasts = new ArrayList();
  public final AppHost host;

  public AsyncToastManager(AppHost host) {
    this.host = host;
  }

  @Override
  public void showPendingToasts(Activity ctx) {
    // Other activities leave the queue intact, so the toasts wait for an activity that allows
    // them.
    if (ctx instanceof ActivityUiHost && ((ActivityUiHost) ctx).allowAsyncToast()) {
      synchronized (toasts) {
        for (Object oToast : toasts) {
          UserApplicationContext toast = (UserApplicationContext) oToast;
          ((ActivityUiHost) ctx).showAsyncToastSnackbar(toast);
        }
        // Cleared inside the same lock as the loop, so a toast added meanwhile is neither lost nor
        // shown twice.
        toasts.clear();
      }
    }
  }

  @Override
  public void addToast(UserApplicationContext ctx) {
    synchronized (toasts) {
      toasts.add(ctx);
    }
    scheduleToastCheck();
  }

  @Override
  public void clear() {
    synchronized (toasts) {
      toasts.clear();
    }
    scheduleToastCheck();
  }

  public final void scheduleToastCheck() {
    host.postToUi(new Runnable() {
      @Override
      public void run() {
        AsyncToastManager.this.checkToasts();
      }
    });
  }

  public final void checkToasts() {
    if (host.activity() != null && ConnectionController.getInstance().getAppListener().isReady()) {
      showPendingToasts(host.activity());
    }
  }
}
