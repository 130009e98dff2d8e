package atws.shared.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import atws.shared.app.AppStartupParamsMgr;

import text.LogMessage;

/**
 * A subscription whose state machine shows on the bound activity (see {@link ActivityHost}), with the kinds of
 * states that screens build on: a state that acts and then shows itself once ({@link ActivityStateBase}), dialog
 * states (alerts, yes/no confirmations) and tooltip states.
 */
public abstract class ActivitySubscription extends ActivityHost {

    public ActivitySubscription(Activity activity) {
        super(activity);
    }

    public ActivitySubscription(SubscriptionKey key) {
        super(key);
    }

    public ActivitySubscription(SubscriptionKey key, boolean createHandler) {
        super(key, createHandler);
    }

    private final java.util.List<AuthTaskBase> m_authTasks = new java.util.concurrent.CopyOnWriteArrayList<AuthTaskBase>();

    /** The subscription resumes: its sign-on may go on (it hears this after subscribing again). */
    public void onResumeAuth() {
    }

    /** The subscription pauses; the sign-on runs on unless a subclass stops it here. */
    public void onPauseStub() {
    }

    @Override
    public void onResume() {
        super.onResume();
        onResumeAuth();
        onShow();
    }

    @Override
    public void onPause() {
        onHide();
        onPauseStub();
        super.onPause();
    }

    /** Drops the data the subscription loaded (its dividends); cleanup() calls it when the subscription ends. */
    public void clearDividends() {
    }

    @Override
    public void cleanup() {
        clearDividends();
        super.cleanup();
    }

    /** Subscribing asks for the subscription's data (subscribeData); unsubscribing drops it (unsubscribeData). */
    @Override
    public void onSubscribe() {
        super.onSubscribe();
        subscribeData();
    }

    @Override
    public void onUnsubscribe() {
        unsubscribeData();
        super.onUnsubscribe();
    }

    protected void subscribeData() {
    }

    protected void unsubscribeData() {
    }

    /** The section fragment that shows the data is attached (bind) or goes (unbind). */
    @Override
    public void onFragmentAttached(atws.activity.base.SectionFragment fragment) {
        super.onFragmentAttached(fragment);
        bind(fragment);
    }

    @Override
    public void onFragmentDetached(atws.activity.base.SectionFragment fragment) {
        unbind(fragment);
        super.onFragmentDetached(fragment);
    }

    public void bind(atws.activity.base.SectionFragment fragment) {
    }

    public void unbind(atws.activity.base.SectionFragment fragment) {
    }

    /** The screen or section of this subscription shows (after it subscribed). */
    public void onShow() {
    }

    /** The screen or section of this subscription hides (before it unsubscribes). */
    public void onHide() {
    }

    /** The activity shows: each task hears it, so a result that came while none was there reaches it now. */
    @Override
    public void onBindActivity(Activity activity) {
        super.onBindActivity(activity);
        for (AuthTaskBase task : m_authTasks) {
            task.onActivityAttached(activity);
            if (task.m_resultDispatched) {
                m_authTasks.remove(task);
            }
        }
    }

    /**
     * Work of the subscription (a sign-on) whose result is for the screen: it hears when an
     * activity attaches, and dispatchResult() hands the result to the screen that is there.
     */
    public abstract class AuthTaskBase {
        private volatile boolean m_resultDispatched;

        protected AuthTaskBase() {
            m_authTasks.add(this);
        }

        public void onActivityAttached(Activity activity) {
        }

        /** Hands the result to the attached activity again (none attached: it waits for one). */
        public void refresh() {
            Activity activity = activity();
            if (activity != null) {
                onActivityAttached(activity);
                if (m_resultDispatched) {
                    m_authTasks.remove(this);
                }
            }
        }

        public void dispatchResult() {
            m_resultDispatched = true;
            refresh();
        }
    }

    /** Makes the state current again (e.g. a dismissed dialog that is to come back on the next activity). */
    public void setPendingState(SubscriptionState state) {
        if (state != null) {
            state.start();
        }
    }

    /** Common base of the states below: the work of the state runs on the worker in actionImpl. */
    public abstract class StateBase extends SubscriptionState {

        public String stateName() {
            return getClass().getSimpleName();
        }

        @Override
        public String getStateName() {
            return stateName();
        }

        public void actionImpl() {
        }

        @Override
        public void doAction() {
            actionImpl();
        }

        @Override
        public void hide() {
        }

        /** Leaves the state (it is shown no more) and has the UI catch up. */
        public void finishState() {
            clearCurrent();
            notifyHandler();
        }
    }

    /** Acts (actionImpl), then shows itself once on the bound activity (showImpl) and is done. */
    public abstract class ActivityStateBase extends StateBase {

        public abstract void showImpl(Activity activity);

        public void onDone() {
        }

        @Override
        public void show() {
            Activity activity = activity();
            if (activity != null) {
                showImpl(activity);
                onDone();
                finishState();
            }
        }
    }

    /** A state shown as a dialog on the bound activity, until the dialog is dismissed. */
    public abstract class DialogStateBase extends StateBase {
        public Dialog dialog;
        /** The text the dialog shows (showDialog). */
        public String message;

        /** The dialog on the bound activity; by default the one that the state builds itself (createDialog()). */
        public Dialog createDialog(Activity activity) {
            return createDialog();
        }

        /** A state that finds its activity itself builds its dialog here; null: no dialog. */
        public Dialog createDialog() {
            return null;
        }

        /** Shows the dialog with the text (the state becomes current). */
        public void showDialog(String message) {
            this.message = message;
            start();
        }

        public String message() {
            return message;
        }

        @Override
        public void show() {
            Activity activity = activity();
            if (activity == null || activity.isFinishing() || (dialog != null && dialog.isShowing())) {
                return;
            }
            dialog = createDialog(activity);
            if (dialog != null) {
                dialog.show();
            }
        }

        @Override
        public void hide() {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }

        /** Closes the dialog and leaves the state. */
        public Runnable dismissTask() {
            return () -> {
                hide();
                finishState();
            };
        }
    }

    /** A message with an OK button. */
    public abstract class AlertStateBase extends DialogStateBase {
        public final boolean cancelable;

        public AlertStateBase(boolean cancelable) {
            this.cancelable = cancelable;
        }

        public void showMessage(String message) {
            this.message = message;
            start();
        }

        @Override
        public Dialog createDialog(Activity activity) {
            return new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setCancelable(cancelable)
                    .setPositiveButton(android.R.string.ok, (d, w) -> dismissTask().run())
                    .setOnCancelListener(d -> dismissTask().run())
                    .create();
        }
    }

    /** A question with yes and no buttons; the answer runs onYes or onNo once the dialog is closed. */
    public abstract class ConfirmStateBase extends DialogStateBase {
        public final int yesId;
        public final int noId;
        public final int titleId;

        public ConfirmStateBase() {
            this(android.R.string.yes, android.R.string.no, Integer.MAX_VALUE);
        }

        /** Integer.MAX_VALUE as title id: no title. */
        public ConfirmStateBase(int yesId, int noId, int titleId) {
            this.yesId = yesId;
            this.noId = noId;
            this.titleId = titleId;
        }

        public abstract void onYes();

        public abstract void onNo();

        public void showMessage(String message) {
            this.message = message;
            start();
        }

        @Override
        public Dialog createDialog(Activity activity) {
            AlertDialog.Builder b = new AlertDialog.Builder(activity).setMessage(message).setCancelable(true);
            if (titleId != Integer.MAX_VALUE && titleId != 0) {
                b.setTitle(titleId);
            }
            DialogInterface.OnClickListener yes = (d, w) -> {
                dismissTask().run();
                onYes();
            };
            DialogInterface.OnClickListener no = (d, w) -> {
                dismissTask().run();
                onNo();
            };
            return b.setPositiveButton(yesId, yes).setNegativeButton(noId, no)
                    .setOnCancelListener(d -> {
                        dismissTask().run();
                        onNo();
                    })
                    .create();
        }
    }

    /**
     * An error shown as a tooltip or dialog; in a startup mode the screen of the mode may show it its own way
     * (showInStartupMode).
     */
    public abstract class TooltipStateBase extends TooltipDialogAction {

        public abstract boolean showInStartupMode(AppStartupParamsMgr.StartupMode startupMode);

        public abstract Dialog createDialog(Activity activity);

        @Override
        public boolean isHandled(AppStartupParamsMgr.StartupMode startupMode) {
            return showInStartupMode(startupMode);
        }

        @Override
        public Dialog buildTooltipDialog(Activity activity) {
            return createDialog(activity);
        }

        public String message() {
            return getText();
        }

        public LogMessage error() {
            return getLogMessage();
        }
    }
}
