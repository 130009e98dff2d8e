package app.alerts2;

import atws.activity.base.FragmentProvider;
import atws.shared.activity.base.ActivityHost;

import app.alerts.ActionsLoader;
import app.alerts.Alert;
import app.alerts.AlertListener;

import text.Logger;

/**
 * The alert screen logic that a subscription holds: the presenter with the host's states. Its
 * progress dialog shows while the alert loads or saves, the load and save states belong to the
 * subscription, and the hooks below are what a screen (alert editor, MTA) fills in.
 */
public abstract class CurrentActivity extends AlertPresenter {

    /** The progress dialog of the screen: a progress state of the host, shown until dismissed. */
    public class ProgressDialog {
        public final ActivityHost.Subscription state = host.new Subscription();

        public void show() {
            state.start();
        }
    }

    public final ProgressDialog progressDialog = new ProgressDialog();

    public CurrentActivity(ActivityHost host) {
        super(host);
    }

    public abstract ActionsLoader getAlertStore();

    public abstract AlertListener getLoadCallback();

    /** The kind of alert the screen edits; a plain alert has none. */
    public int getActionType() {
        return 0;
    }

    /** Runs after an alert was saved on the user's request; the screen then hears it was submitted. */
    public void onAlertSaved() {
        onAlertSubmitted();
    }

    /** Tells the screen that its alert went to the backend. */
    public void onAlertSubmitted() {
    }

    /** Drops what the screen holds; screens say what. */
    public void reset() {
    }

    /** Starts the screen's own requests when its subscription starts. */
    public void subscribe() {
    }

    /** Stops the screen's requests: the alert under way is not waited for. */
    public void unsubscribe() {
        getAlertStore().cancel();
        dismissDialog(progressDialog);
    }

    /**
     * Loads the screen's alert again (the one its store holds; without one there is nothing to
     * reload). runOnSuccess runs once it has come: at once when sync is TRUE, else on the host.
     */
    public void requestData(boolean forceDownloadData, final Boolean sync, final Runnable runOnSuccess) {
        Alert current = getAlertStore().getResult();
        if (current == null || current.getId() == null) {
            runAfterLoad(sync, runOnSuccess);
            return;
        }
        showProgress();
        getAlertStore().load(current.getId(), new AlertListener() {
            @Override
            public void onSuccess() {
                dismissDialog(progressDialog);
                getLoadCallback().onSuccess();
                runAfterLoad(sync, runOnSuccess);
            }

            @Override
            public void onFailure() {
                dismissDialog(progressDialog);
                getLoadCallback().onFailure();
            }
        }, forceDownloadData);
    }

    private void runAfterLoad(Boolean sync, Runnable runOnSuccess) {
        if (runOnSuccess == null) {
            return;
        }
        if (Boolean.TRUE.equals(sync)) {
            runOnSuccess.run();
        } else {
            runOnHost(runOnSuccess);
        }
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public void showProgress() {
        progressDialog.show();
    }

    public void dismissDialog(ProgressDialog dialog) {
        host.releaseState(dialog.state);
    }

    public void dismissDialog(ActivityHost.SubscriptionState dialog) {
        host.releaseState(dialog);
    }

    public ActivityHost.SubscriptionState loadState() {
        return loadTask;
    }

    public ActivityHost.SubscriptionState saveState() {
        return saveTask;
    }

    public void removeState(ActivityHost.SubscriptionState state) {
        host.releaseState(state);
    }

    public ActivityHost getActivityHost() {
        return host;
    }

    public Logger getLogger() {
        return host.logger();
    }

    /** The fragment the host is bound to when it gives its fragment, else null. */
    public FragmentProvider getFragmentProvider() {
        Object bound = host.host();
        return bound instanceof FragmentProvider ? (FragmentProvider) bound : null;
    }
}
