/*
 * Keeps at most one pending wizard, a newer one replacing the older, and shows it on the UI thread
 * once the current activity allows wizards and the app listener is ready.
 */
package atws.shared.app;

import android.app.Activity;

import atws.activity.base.ActivityUiHost;

import control.ConnectionController;

import db.WizardData;

import notifications.PromptHandler;

/**
 * Keeps the pending wizard until an activity that allows it can show it.
 */
public class AsyncWizardManager implements PromptHandler {

  public WizardData pendingWizard;
  public final AppHost host;

  public AsyncWizardManager(AppHost host) {
    this.host = host;
  }

  @Override
  public void showPendingWizard(Activity ctx) {
    if (ctx instanceof ActivityUiHost && ((ActivityUiHost) ctx).allowAsyncWizard()) {
      // Read once, so the same object is shown and compared below.
      WizardData wizard = pendingWizard;
      if (wizard != null) {
        ((ActivityUiHost) ctx).showAsyncWizard(wizard);
        // Clears only if the field still holds the wizard just shown, so a wizard set while this
        // one was showing stays pending.
        synchronized (this) {
          if (pendingWizard == wizard) {
            pendingWizard = null;
          }
        }
      }
    }
  }

  @Override
  public void setPendingWizard(WizardData wizardData) {
    synchronized (this) {
      pendingWizard = wizardData;
    }
    scheduleWizardCheck();
  }

  public final void scheduleWizardCheck() {
    host.postToUi(new Runnable() {
      @Override
      public void run() {
        AsyncWizardManager.this.checkWizard();
      }
    });
  }

  public final void checkWizard() {
    if (host.activity() != null && ConnectionController.getInstance().getAppListener().isReady()) {
      showPendingWizard(host.activity());
    }
  }
}
