/*
 * Runs alert status changes and deletions for an ActivityHost and reports their outcome through
 * tasks owned by that host. A status change starts saveTask and calls AlertStatusSetter. On
 * success it either starts deleteCallback, or releases saveTask and runs an optional follow-up; on
 * failure it logs and shows a message. A deletion goes through DeleteConfirmation: scheduleDelete
 * stores the id and shows the prompt, and onDone calls deleteInternal. deleteInternal starts
 * refreshTask and calls DeleteAlertCommand; on success it releases refreshTask and, for an active
 * alert, starts deleteTask. Every message goes through statusTask.
 */
package app.alerts2;

import android.app.Activity;

import atws.activity.base.BaseFragment;
import atws.shared.activity.base.ActivityHost;

import app.alerts.AlertListener;
import app.alerts.AlertStatusSetter;
import app.alerts.DeleteAlertCommand;

import app.resources2.ResourceStrings;

import resources.StringIds;

import utils.Logger2;
import utils.StringUtils;

/**
 * Handles alert status changes, alert deletion and status messages for an {@link ActivityHost}.
 */
public class AlertPresenter {

    public final ActivityHost host;
    public ActivityHost.MessageAction statusTask;
    public ActivityHost.Subscription refreshTask;
    public ActivityHost.Subscription saveTask;
    public ActivityHost.Subscription loadTask;
    public DeleteConfirmation confirmation;
    public ActivityHost.ActivityAction deleteTask;
    public final AlertStatusSetter statusService;
    public final DeleteAlertCommand deleteHelper;
    public ActivityHost.ActivityAction deleteCallback;


    /**
     * Each task is created as an inner instance of host, so it is bound to that host and exists
     * before any start or release call reaches it.
     */
    public AlertPresenter(ActivityHost host) {
        this.host = host;
        this.statusTask = host.new MessageAction();
        this.refreshTask = host.new Subscription();
        this.saveTask = host.new Subscription();
        this.loadTask = host.new Subscription();
        this.confirmation = new DeleteConfirmation();
        // An empty anonymous subclass with false passed to the host's ActivityAction;
        // deleteCallback is built the same way, and neither adds behaviour here.
        this.deleteTask = host.new ActivityAction(false) {};
        this.statusService = new AlertStatusSetter();
        this.deleteHelper = new DeleteAlertCommand();
        this.deleteCallback = host.new ActivityAction(false) {};
    }

    public void setAlertActive(final Long alertId, final boolean active, final boolean useAction) {
        setActiveInternal(alertId, active, useAction, null);
    }

    /**
     * saveTask is started before the request. Of the outcomes below, only the success path without
     * useAction releases it, through refreshDetails, and only that path runs onDone.
     */
    public void setActiveInternal(final Long alertId, final boolean active, final boolean useAction, final Runnable onDone) {
        saveTask.start();
        statusService.setStatus(alertId, active, new AlertListener() {

            @Override
            public void onFailure() {//  after failed alert status change
                Logger2.error(StringUtils.concat("[alertId=", alertId, ";active=", String.valueOf(active), "]failed:", statusService.getError()));
                String message = ResourceStrings.get(StringIds.alert_status_failed);
                // With useAction the message also carries the host's closeTask as its follow-up;
                // otherwise it is shown alone.
                if (useAction) {
                    statusTask.showMessage(message, host.closeTask);
                } else {
                    showMessage(message);
                }
            }

            @Override
            public void onSuccess() {//  after successful alert status change
                if (Logger2.isDebugEnabled())
                    Logger2.debug(StringUtils.concat("[alertId=", alertId, "] Alert status set to active=", String.valueOf(active)));
                if (useAction) {
                    // The useAction path hands control to deleteCallback and skips both
                    // refreshDetails and onDone.
                    deleteCallback.start();
                } else {
                    refreshDetails();
                    if (onDone != null) {
                        onDone.run();
                    }
                }
            }
        });
    }

    public Activity getActivity() {
        return host.activity();
    }

    public ActivityHost getHost() {
        return host;
    }

    public void showPage(ActivityHost.SubscriptionState s) {
        host.releaseState(s);
    }

    public DeleteConfirmation getConfirmation() {
        return confirmation;
    }

    /**
     * The active flag is read only on success, to decide whether deleteTask starts after the page
     * is released; a failure leaves refreshTask started and shows the helper's error text.
     */
    public final void deleteInternal(final Long alertId, final boolean active) {//  delete the alert
        pauseTasks();
        deleteHelper.deleteAlert(alertId, new AlertListener() {

            @Override
            public void onFailure() {//  alert failed to delete
                Logger2.error(StringUtils.concat("[alertId=", alertId, "] Delete failed:", deleteHelper.getError()));
                showMessage(StringUtils.concat("Delete failed:", deleteHelper.getError()));
            }

            @Override
            public void onSuccess() {//  alert deleted successfully
                if (Logger2.isDebugEnabled())
                    Logger2.debug(StringUtils.concat("[alertId=", alertId, "] deleted successfully"));
                showPage(refreshTask);
                if (active) {
                    deleteTask.start();
                }
            }
        });
    }

    public void finishHost() {
        getActivity().finish();
    }

    public BaseFragment getAlertFragment() {
        return (BaseFragment) host.getFragment();
    }

    public ActivityHost.Subscription getRefreshTask() {
        return refreshTask;
    }

    public ActivityHost.MessageAction getStatusTask() {
        return statusTask;
    }

    public void refreshDetails() {
        showPage(saveTask);
    }

    /**
     * Starts refreshTask; deleteInternal calls this before deleting, and its success path releases
     * the task again via showPage.
     */
    public void pauseTasks() {
        refreshTask.start();
    }

    public void showMessage(String message) {//  show message without a follow-up action
        showMessageThen(message, null);
    }

    /**
     * A null action picks the one-argument showMessage overload, so no follow-up is registered.
     */
    public void showMessageThen(String message, Runnable action) {//  show message and execute action
        if (action == null) {
            statusTask.showMessage(message);
        } else {
            statusTask.showMessage(message, action);
        }
    }

    public ActivityHost.Subscription getLoadTask() {
        return loadTask;
    }

    /**
     * Passes the runnable to the host.
     */
    public void runOnHost(Runnable runnable) {
        host.post(runnable);
    }

    /*
	 * When the user selects to delete an alert, a confirmation dialog is
	 * displayed. Once confirmed, the alert is deleted.
	 */
    public class DeleteConfirmation extends ActivityHost.DialogAction {
        /**
         * Filled by scheduleDelete before the dialog is shown and read by onDone, so a second
         * scheduleDelete before confirmation replaces the pending alert.
         */
        public Long alertId;
        /**
         * Copied into deleteInternal on confirmation, where true makes a successful delete also
         * start deleteTask.
         */
        public boolean active;

        public DeleteConfirmation() {
            // The qualified super call binds this dialog to the outer presenter's host, as the
            // DialogAction inner class of ActivityHost requires an enclosing host instance.
            AlertPresenter.this.host.super();
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onDone() {
            // Uses the fields as last set by scheduleDelete; onCancel keeps them but starts
            // nothing.
            deleteInternal(alertId, active);
        }

        public void scheduleDelete(Long alertId, boolean active) {//  shows the delete confirmation dialog
            this.alertId = alertId;
            this.active = active;
            showText(ResourceStrings.get(StringIds.delete_alert_confirm));
        }
    }
}
