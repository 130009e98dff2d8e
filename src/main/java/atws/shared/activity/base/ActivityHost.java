/*
 * Binds a subscription's UI states (progress dialogs, message and confirmation dialogs, toasts,
 * one-shot activity actions) to whichever activity or fragment host is currently attached, and
 * opens links and web pages for it. States change on the AppWorkerThread: makeCurrent and
 * clearCurrent swap currentState under stateLock, and releaseState queues that clearing on the
 * worker. notifyHandler posts checkStates to the main-looper handler. checkStates compares the
 * shown boundState with currentState, hides and resets the old one, then prepares and shows the
 * new one. A progress state is also remembered in pendingProgress until released, so
 * isProgressVisible can report it while a dialog state is current. openUrl chooses a handler by
 * URL scheme and, on failure, stores pendingLink and shows activity dialog 76.
 */
package atws.shared.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources.Theme;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import atws.activity.base.FragmentHost;
import atws.activity.base.FragmentMode;
import atws.shared.app.AppStartupParamsMgr;
import atws.shared.app.AppWorkerThread;
import atws.shared.app.BaseClient;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.ui.SafeProgressDialog;
import atws.shared.ui.component.LinkTextView;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils;
import atws.shared.util.MobileTool;
import atws.shared.util.PipUtils;
import atws.shared.util.SettingsNavigator;
import atws.shared.web.WebAppParams;

import text.LogMessage;
import text.StringUtils;

import control.AllowedFeatures;
import control.ConnectionController;
import control.ErrorCode;
import control.LinksCache;
import control.LoginFailureReason;
import control.StatusCodeChecks;

import ui.dialog.ConfirmDialog;
import atws.shared.app.ActivityAwareDialog;
import ui.dialog.SelectionDialog;
import dialogs.StatefulDialog;

import factory.ActivityFactory;

import java.util.List;
import java.util.Map;

import l10n.L10N;

import links.LinkOpener;

import resources.AttrIds;
import resources.StringIds;
import resources.ViewIds;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.ServerRequest;

import texts.AppStrings;

import utils.HtmlText;
import utils.LogManager;
import utils.Logger2;
import utils.UrlDialogData;
import utils.UrlUtil;

import app.links.LinksCallback;
import app.links.LinkItem;
import app.links.LinksRequest;
import app.links.LinksRequestCommand;

/**
 * Base subscription which binds its current state (dialogs, toasts, actions) to the bound activity.
 */
public abstract class ActivityHost extends ActivityCallbackHost {
    /**
     * Static, so it is shared by every host. openUrl fills it with the failure text and the URL
     * just before showing dialog 76, and getPendingLink and getDialogMessage both read it back.
     */
    public static UrlDialogData pendingLink;
    /**
     * One shared runnable that does nothing. MessageAction.showMessage(message) passes it as the
     * after-dismiss action, so the combined dismiss runnable always has something to call.
     */
    public static final Runnable NO_OP_TASK = () -> noOp();
    // State management and subscription to AWorker thread
    public final Object stateLock = new Object();
    /**
     * Written only inside stateLock (makeCurrent, clearCurrent, and the clearing in releaseState
     * and updateDialogs). It is volatile because isOpen, isActive and getCurrentState read it
     * without the lock. null means there is nothing to show.
     */
    public volatile SubscriptionState currentState;
    /**
     * Set by ActivityHandler.makeCurrent and cleared only by releaseState (for that handler or for
     * null). It can outlive currentState: when a dialog state replaces the progress, this still
     * points at the progress until it is released.
     */
    public volatile ActivityHandler pendingProgress;
    /**
     * The state the attached activity is showing now. Only checkStates and unbindState change it,
     * and they compare it with currentState to decide whether anything must be hidden or shown.
     */
    public SubscriptionState boundState;
    /**
     * Main-looper handler that notifyHandler posts to. While it is null, no refresh is posted.
     * onDestroy and an inactive onActiveChanged null it on the worker thread.
     */
    public Handler handler;
    /**
     * A single runnable instance, so each notifyHandler posts the same task that reads whatever is
     * current when it runs.
     */
    public final Runnable checkStatesTask = () -> checkStates();

    public static void noOp() {
        // do nothing
    }

    /**
     * Skips an activity that is gone or already finishing, so a second cancel does not finish it
     * or pop the back stack again. MobileDialogCloseSubscriptionState uses this as its cancel
     * action.
     */
    public final Runnable closeTask = () -> {
        Activity act = activity();
        if (act != null && !act.isFinishing()) {
            closeActivity(act);
        }
    };

    /**
     * Created lazily by getActivityOwner and reused after that.
     */
    public ActivityOwner m_activityOwner;

    public ActivityHost(final Activity activity) {
        super(activity);
        // Each constructor path ends here, so a handler is assigned either at once (no worker) or
        // by a task queued on the worker.
        initHandler();
    }

    public ActivityHost(final SubscriptionKey key) {
        this(key, true);
    }

    public ActivityHost(final SubscriptionKey key, boolean createHandler) {
        // createHandler only goes to the superclass. initHandler below still runs, so this class's
        // handler field is assigned in both cases.
        super(key, createHandler);
        initHandler();
    }

    public ActivityOwner getActivityOwner() {
        // The first call creates the owner bound to this host, and later calls return the same
        // instance.
        if (m_activityOwner == null) {
            m_activityOwner = new ActivityOwner(this);
        }
        return m_activityOwner;
    }

    public void runLater(Runnable runnable) {
        runOnUiThread(runnable);
    }

    /** Runs the task on the worker thread, where the states and the data of the subscription change. */
    public void postToWorker(final Runnable task) {
        // Unlike SubscriptionState.start, this does not check for a missing worker.
        AppWorkerThread.getInstance().execute(task);
    }

    /** Runs the task later on the UI thread. */
    public void postToUi(final Runnable task) {
        post(task);
    }

    /** The data changed: the bound activity shows the current state again (subclasses also update their views). */
    public void notifyUpdated() {
        // Posts checkStates only if a handler is set, so it does nothing while the host is
        // inactive or destroyed.
        notifyHandler();
    }

    /** The handler is done: its state (and progress) leaves the host. */
    public void unregister(final SubscriptionState handler) {
        // Clearing happens asynchronously on the worker (see releaseState), and only if the state
        // is still current or pending.
        releaseState(handler);
    }

    /** Shows pages on the activity that the host has at the time. */
    public PageHost getDialogHost() {
        return new PageHost();
    }

    public class PageHost {
        /**
         * Opens the page at url on the host's activity (on the UI thread); without a url, the
         * app's own help page of that name (helpkey:). The title is the one the page is known by.
         */
        public void showHtmlPage(final String url, final String pageName, final String title) {
            final String link = StringUtils.isNotEmpty(url) ? url : "helpkey://" + pageName;
            // Runs on the UI thread and reads the activity there, so a host with no bound activity
            // at that moment opens nothing.
            runOnUiThread(() -> {
                Activity activity = activity();
                if (activity != null) {
                    Logger2.log("ActivityHost.showHtmlPage " + title + ": " + link);
                    atws.shared.ui.component.HelpLauncher.open(activity, link);
                }
            });
        }
    }

    public static Intent viewIntent(Uri uri) {
        final Intent ret = new Intent(Intent.ACTION_VIEW, uri);
        // setFlags replaces any flags rather than adding to them, so the intent carries only
        // read-URI permission.
        ret.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return ret;
    }

    public static void showToast(final Activity activity, final String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the shared NO_OP_TASK, not a new runnable each call.
     */
    public static Runnable noOpTask() {
        return NO_OP_TASK;
    }

    public void initHandler() {
        final Handler h = new Handler(Looper.getMainLooper());
        // With no worker thread the handler is set directly. Otherwise it is set on the worker,
        // like the other writes to handler in onDestroy and onActiveChanged. Until that task runs,
        // notifyHandler sees null and posts nothing.
        if (AppWorkerThread.getInstance() == null) {
            handler = h;
        } else {
            AppWorkerThread.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    handler = h;
                }
            });
        }
    }

    public void refreshOwner() {
        getActivityOwner().refresh();
    }

    public static UrlDialogData getPendingLink() {
        return pendingLink;
    }

    /** The message of the link dialog (dialog 76): the pending link's text. */
    public static UrlDialogData getDialogMessage() {
        return pendingLink;
    }

    public static void setPendingLink(UrlDialogData pendingLink) {
        ActivityHost.pendingLink = pendingLink;
    }

    public void showToastOnUiThread(final String message) {
        final Activity activity = activity();
        // Does nothing when no activity is bound. The activity is captured now, so the toast goes
        // to it even if the host rebinds before the UI thread runs.
        if (activity != null) {
            activity.runOnUiThread(() -> showToast(activity, message));
        }
    }

    public SubscriptionState getBoundState() {
        return boundState;
    }

    /**
     * A state shown as an indeterminate progress dialog. Its makeCurrent also records it in
     * pendingProgress, which isProgressVisible and dismissProgress use.
     */
    public class ActivityHandler extends DialogActionBase {
        /**
         * Reads onCancelAction when the dialog is cancelled, not when it is built. Later
         * setOnCancelAction or addCloseAction calls therefore also apply to a dialog already on
         * screen.
         */
        public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (onCancelAction != null) {
                    onCancelAction.run();
                }
            }
        };
        public final boolean cancelable;
        public Runnable onCancelAction;
        public String message;

        public ActivityHandler(final boolean onlyOnce) {
            this(onlyOnce, null);
        }

        public ActivityHandler(final boolean onlyOnce, final Runnable onCancelAction) {
            // The onlyOnce argument is stored as cancelable. True lets the user cancel the
            // progress dialog, which then runs onCancelAction.
            cancelable = onlyOnce;
            this.onCancelAction = onCancelAction;
            // Default text from the localized progress string. setMessage changes it only for
            // dialogs built later by createDialog.
            message = L10N.getString(StringIds.progress_message);
        }

        public void setOnCancelAction(final Runnable onCancel) {
            onCancelAction = onCancel;
        }

        /** The action runs too when the handler's progress is closed (cancelled), after the earlier ones. */
        public void addCloseAction(final Runnable action) {
            final Runnable previous = onCancelAction;
            // Example: with A already set, addCloseAction(B) makes cancel run A then B, and a
            // further addCloseAction(C) gives A, B, C. With nothing set, B alone becomes the
            // action.
            onCancelAction = previous == null ? action : () -> {
                previous.run();
                action.run();
            };
        }

        /** Runs first when the handler executes (on the worker, once start() made it current). */
        public void onStart() {
        }

        @Override
        public void onExecute() {
            // onStart runs before the base onExecute, which calls doAction and from there onEnter.
            onStart();
            super.onExecute();
        }

        @Override
        public Dialog createDialog() {
            final Activity activity = activity();
            // Without an activity this returns null, and DialogActionBase.show then shows nothing.
            if (activity != null) {
                final TypedValue typedValue = new TypedValue();
                final Theme theme = activity.getTheme();
                // Resolves the theme's progressDialogStyle attribute to a style resource, and the
                // dialog is built with that style.
                theme.resolveAttribute(AttrIds.progressDialogStyle, typedValue, true);
                final SafeProgressDialog progress = new SafeProgressDialog(activity, typedValue.resourceId);
                progress.setMessage(message);
                progress.setCancelable(cancelable);
                progress.setOnCancelListener(cancelListener);
                progress.setIndeterminate(true);
                return progress;
            } else {
                return null;
            }
        }

        public void setMessage(final String message) {
            this.message = message;
        }

        /**
         * A progress state made current stays pending until it is released, even while a dialog
         * state is shown in front of it.
         */
        @Override
        public void makeCurrent() {
            // The base makeCurrent sets currentState under the lock first. pendingProgress is then
            // set outside the lock.
            super.makeCurrent();
            pendingProgress = this;
        }

        /**
         * Open while it is the current state: until it is released or another state replaces it.
         */
        public boolean isOpen() {
            // Compares identity with currentState, so a released or replaced handler reports false
            // even while pendingProgress still holds it.
            return currentState == this;
        }
    }

    /**
     * A task of the subscription. As a state it shows the progress dialog while it runs: start()
     * makes it current on the worker, where onStart() and execute() run. An action that needs the
     * screen waits in the ActivityOwner, which runs it once the host has an activity
     * (onActivityReady); complete() ends it: it leaves the owner and the screen (logged when log
     * is set), and onSuccess() runs.
     */
    public abstract class ActivityAction extends ActivityHandler {
        /**
         * When true, complete() writes a log line naming this action.
         */
        public final boolean log;

        public ActivityAction(final boolean log) {
            // super(false) makes an action's progress dialog non-cancelable.
            super(false);
            this.log = log;
        }

        @Override
        public void onExecute() {
            // Overrides ActivityHandler.onExecute without calling it, so doAction and onEnter
            // never run for actions. Only onStart and then execute run.
            onStart();
            execute();
        }

        public void onStart() {
        }

        public void execute() {
        }

        public void onSuccess() {
        }

        public void onActivityReady() {
        }

        public void onActivityGone() {
        }

        public void complete() {
            if (log) {
                logger().log(".ActivityAction completed: " + this);
            }
            // The action leaves the owner at once, but releaseState only queues the clearing on
            // the worker. onSuccess therefore runs on the caller's thread before the state has
            // actually left.
            getActivityOwner().remove(this);
            releaseState(this);
            onSuccess();
        }

        /** Shown on the bound activity: its progress dialog, then onShow(). */
        @Override
        public void show() {
            // The progress dialog is shown first, so subclasses can count on it being visible
            // inside onShow.
            super.show();
            onShow();
        }

        /** Leaves the screen: the dialog goes, then onDismiss(). */
        @Override
        public void hide() {
            // The dialog is dismissed before onDismiss runs.
            super.hide();
            onDismiss();
        }

        public void onDismiss() {
        }
    }

    /**
     * An action that runs once on the bound activity (perform, which calls run): it waits as the current state
     * until an activity is there, runs on it when shown, and is then complete.
     */
    public abstract class ActivityTask extends ActivityAction {
        public ActivityTask() {
            // Task states never log on completion and use a non-cancelable progress.
            super(false);
        }

        @Override
        public void onShow() {
            // ActivityAction.show calls this after showing the progress dialog. If no activity is
            // bound, the task stays current, and the next checkStates with an activity shows it
            // again and performs it.
            Activity activity = activity();
            if (activity != null) {
                perform(activity);
                // complete releases the state right after run, so each successful show performs
                // the task only once.
                complete();
            }
        }

        public void perform(Activity activity) {
            run(activity);
        }

        public void run(Activity activity) {
        }
    }

    /**
     * A cancelable progress state that reports whether the user gave up on it. requestLink starts
     * one while its link request runs and checks isTimedOut on the reply.
     */
    public class CancelableState extends ActivityHandler {
        public boolean timedOut;

        public CancelableState() {
            super(true);
            // Cancelling the dialog marks the state timed out and releases it. A reply that
            // arrives later can then see isTimedOut() and drop its result.
            setOnCancelAction(new Runnable() {
                @Override
                public void run() {
                    timedOut = true;
                    releaseState(CancelableState.this);
                }
            });
        }

        @Override
        public void onExecute() {
            // Replaces ActivityHandler.onExecute: each start clears the timed-out flag, and
            // onStart and doAction do not run.
            timedOut = false;
        }

        public boolean isTimedOut() {
            return timedOut;
        }
    }


    /**
     * A progress state held while a request runs: started before it, released when it is done.
     * onComplete runs on the worker once the state is current.
     */
    public class Subscription extends ActivityHandler {
        public Subscription() {
            // A cancelable progress. The user cancelling it runs any onCancelAction set later
            // through the ActivityHandler setters.
            super(true);
        }

        @Override
        public void onExecute() {
            // Runs in place of onStart and doAction, on the worker thread that executes
            // startRunnable.
            onComplete();
        }

        public void onComplete() {
        }

        public void unsubscribe() {
            // Equivalent to releaseState(this): it clears pendingProgress and currentState only if
            // they still point at this subscription.
            releaseState(this);
        }
    }

    /**
     * A one-shot toast state. RunnableAction.show calls show(act) and then releases it, so it
     * stays current only until an activity has shown it.
     */
    public class ToastAction extends RunnableAction {
        public String text;
        public int duration;

        public ToastAction(final int resId, final int duration) {
            // The text is resolved from the resource once, at construction.
            this.text = L10N.getString(resId);
            this.duration = duration;
        }

        public ToastAction() {
            text = "";
            // Duration 0 equals Toast.LENGTH_SHORT.
            duration = 0;
        }

        @Override
        public void show(final Activity act) {
            // makeToast uses the host's activity(), not the act argument, as the toast context.
            makeToast().show();
        }

        public Toast makeToast() {
            return Toast.makeText(activity(), text, duration);
        }

        public void setToast(final String value, final int length) {
            text = value;
            duration = length;
            // start puts the toast state on the worker as current. checkStates then shows it
            // through RunnableAction.show, which releases it right after.
            start();
        }
    }

    /**
     * A toast as a state (ToastAction under the names its screens use): activate() shows it on the bound activity,
     * setMessage(text, duration) sets it and shows it. Once its time is over onExpired() runs, which by default
     * dismiss()es it: the toast is cancelled and the state released.
     */
    public class ToastState extends ToastAction {
        /**
         * Keeps the toast last shown so dismiss can cancel it. It is null after dismiss.
         */
        public Toast toast;

        public ToastState() {
            super();
        }

        public ToastState(final int resId, final int duration) {
            super(resId, duration);
        }

        public void setMessage(final String message, final int duration) {
            setToast(message, duration);
        }

        public Toast createToast() {
            return makeToast();
        }

        @Override
        public void show(final Activity act) {
            // Replaces the plain toast with one that is tracked and expires.
            showIn(act);
        }

        /** duration: Toast.LENGTH_SHORT / LENGTH_LONG, or else seconds. */
        public void showIn(final Activity activity) {
            toast = createToast();
            toast.show();
            // Example: LENGTH_SHORT (0) gives 2000 ms and LENGTH_LONG (1) gives 3500 ms. Any other
            // value counts as seconds, so 5 gives 5000 ms.
            final long millis = duration == Toast.LENGTH_SHORT ? 2000 : duration == Toast.LENGTH_LONG ? 3500 : duration * 1000L;
            // The expiry timer runs on its own main-looper handler, independent of the host
            // handler. onExpired fires even after the host was unbound or the state was already
            // released.
            new Handler(Looper.getMainLooper()).postDelayed(this::onExpired, millis);
        }

        public void dismiss() {
            if (toast != null) {
                // Cancelling hides the toast early if it is still visible. Clearing the field
                // makes a second dismiss skip the cancel.
                toast.cancel();
                toast = null;
            }
            // This is RunnableAction.release, i.e. releaseState(this). It changes nothing if the
            // state is no longer current or pending.
            release();
        }

        public void onExpired() {
            dismiss();
        }
    }

    /** Reports an error to the user in a message dialog that closes with its button. */
    public class ErrorHandler extends MessageAction {
        public void report(final String message) {
            // Each report replaces this action's text, so only the latest message is shown.
            showMessage(message);
        }
    }

    /**
     * An OK/Cancel question as a state (DialogAction under the names its screens use): showMessage(text) shows it
     * in the dialog that createDialog(...) builds; OK releases it and runs onOk(), Cancel runs onCancel().
     */
    public abstract class ConfirmState extends DialogAction {
        public ConfirmState(final int okTextId, final int cancelTextId, final int buttonId) {
            // The three ids become DialogAction's titleId, messageId and buttonId, in that order,
            // and reach createDialog in those argument positions.
            super(okTextId, cancelTextId, buttonId);
        }

        public abstract Dialog createDialog(Activity activity, String message, int okTextId, int cancelTextId, int buttonId,
                                            Runnable ok, Runnable cancel, Runnable neutral);

        public abstract void onOk();

        @Override
        public void onDone() {
            // An OK click goes through DialogAction.onDoneClicked, so the state is already queued
            // for release when onOk runs.
            onOk();
        }

        @Override
        public Dialog buildDialog(Activity activity, String message, int textId, int standardMessage, int standardButtonType, Runnable yes, Runnable no, Runnable neutral) {
            // Hands the building of the dialog to the subclass's createDialog, with the same
            // arguments in the same order.
            return createDialog(activity, message, textId, standardMessage, standardButtonType, yes, no, neutral);
        }

        public void showMessage(final String message) {
            // Uses onCancelRunnable as the cancel task, so cancelling the dialog releases the
            // state and runs onCancel.
            showMessageInternal(message, onCancelRunnable);
        }
    }

    /** The current state is shown again on the bound activity. */
    public void refreshState() {
        // Only posts checkStates, so a state that is still bound and not finished is not rebuilt.
        notifyHandler();
    }

    /** The state becomes the current one again and the bound activity shows it; null clears the current state. */
    public void updateState(final SubscriptionState state) {
        if (state != null) {
            // start goes through the worker: the state becomes current, runs onExecute, and the UI
            // is notified.
            state.start();
        } else {
            // releaseState(null) clears both the pending progress and whatever state is current.
            releaseState(null);
        }
    }

    /**
     * The state of an order screen once its order went out: reset() makes it the current state in
     * place of the submit's progress or warning state.
     */
    public class OrderStateHolder extends SubscriptionState {
    }

    /**
     * A one-shot state that closes the bound activity when shown and is then released.
     */
    public class BackAction extends RunnableAction {
        @Override
        public void show(Activity activity) {
            closeActivity(activity);
        }
    }

    /**
     * A progress state whose dialog lets focus and touches pass through to the window behind it.
     */
    public final class WindowAction extends ActivityHandler {
        public WindowAction(boolean onlyOnce, Runnable onCancelAction) {
            super(onlyOnce, onCancelAction);
        }

        @Override
        public Dialog createDialog() {
            // The parent builds the themed progress dialog, or returns null without an activity,
            // in which case no flags are set.
            Dialog ret = super.createDialog();
            if (ret != null) {
                // the dialog window neither takes focus nor touches
                ret.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                );
            }
            return ret;
        }

    }

    /**
     * Base for states that do one thing on an activity. BaseAction(false) keeps it current after
     * run() until show releases it.
     */
    public abstract class RunnableAction extends BaseAction {
        public boolean done;

        public RunnableAction() {
            super(false);
        }

        @Override
        public void run() {
        }

        @Override
        public void show() {
            Activity act = activity();
            // Only a state with an activity is shown and released. Without one, done marks it
            // finished, so a later checkStates rebinds it and tries show again.
            if (act != null) {
                done = false;
                show(act);
                release();
            } else {
                done = true;
            }
        }

        public abstract void show(Activity act);

        /**
         * This also overrides SubscriptionState.release, which onReset calls. Unbinding a
         * RunnableAction therefore also queues its releaseState.
         */
        public void release() {
            releaseState(this);
        }

        @Override
        public boolean isFinished() {
            // True only after a show attempt found no activity. A show with an activity resets it
            // to false.
            return done;
        }
    }

    public abstract class BaseAction extends SubscriptionState {
        /**
         * Holds the constructor's clearCurrentState choice.
         */
        public final boolean flag;

        public BaseAction(final boolean clearCurrentState) {
            flag = clearCurrentState;
        }

        public abstract void run();

        @Override
        public void onExecute() {
            // In start this runs on the worker before startRunnable's notifyHandler. With flag
            // set, the state is cleared before checkStates runs, so it is never shown.
            run();
            if (flag) {
                clearCurrent();
            }
        }

        @Override
        public void hide() {
        }

        @Override
        public void show() {
        }
    }

    public class ContextActionsRequest extends ActivityHandler {
        public ContextActionsRequest() {
            // A cancelable progress shown while context actions are requested.
            super(true);
        }

        public void release() {
            releaseState(this);
        }

        public void setActionAndRun(final Runnable onDone) {
            // onDone becomes the cancel action, so it runs when the user cancels the progress
            // dialog. It does not run when release() is called.
            setOnCancelAction(onDone);
            this.start();
        }
    }

    public class MessageAction extends TextDialogAction {
        public void showMessage(final String message) {
            // Runs nothing extra after the dialog closes, beyond releasing the state.
            showMessage(message, noOpTask());
        }

        public void showMessage(final String message, final Runnable a) {
            // The dismiss runnable releases this state first and then runs a. A null a would fail
            // only at dismiss time.
            showMessageInternal(message, new Runnable() {
                @Override
                public void run() {
                    releaseState(MessageAction.this);
                    a.run();
                }
            });
        }

    }

    /**
     * A three-button dialog state. Each button releases the state and then calls its own hook.
     */
    public abstract class DialogAction extends TextDialogAction {
        public final int titleId;
        public final int messageId;
        public int buttonId;

        public DialogAction() {
            // Default title and message ids, with Integer.MAX_VALUE as the button id.
            this(StringIds.dialog_title_default, StringIds.dialog_message_default, Integer.MAX_VALUE);
        }

        public DialogAction(final int titleId, final int messageId, final int dialogButtonId) {
            this.titleId = titleId;
            this.messageId = messageId;
            buttonId = dialogButtonId;
        }

        public void setButtonId(int buttonId) {
            this.buttonId = buttonId;
        }

        public abstract void onCancel();

        public abstract void onDone();

        public void onNeutral() {
        }

        public final void onDoneClicked() {
            // releaseState only queues the clearing, so onDone runs on the click thread before the
            // state has left. The same holds for the cancel and neutral paths below.
            releaseState(this);
            onDone();
        }

        public final void onCancelClicked() {
            releaseState(this);
            onCancel();
        }

        public final void onNeutralClicked() {
            releaseState(this);
            onNeutral();
        }

        /**
         * Built once per instance, so every dialog rebuilt for this state receives the same
         * runnable objects.
         */
        public final Runnable onDoneRunnable = new Runnable() {
            @Override
            public void run() {
                onDoneClicked();
            }
        };

        public final Runnable onCancelRunnable = new Runnable() {
            @Override
            public void run() {
                onCancelClicked();
            }
        };

        public final Runnable onNeutralRunnable = new Runnable() {
            @Override
            public void run() {
                onNeutralClicked();
            }
        };

        @Override
        public Dialog createDialog() {
            Activity activity = activity();
            // getText() is the text last set by showMessageInternal. Without an activity there is
            // no dialog.
            return (activity != null) ? buildDialog(activity, getText(), titleId, messageId, buttonId, onDoneRunnable, onCancelRunnable, onNeutralRunnable) : null;
        }

        public Dialog buildDialog(Activity activity, String message, int textId, int standardMessage, int standardButtonType, Runnable yes, Runnable no, Runnable neutral) {
            // Subclasses such as ConfirmState replace this to build their own dialog from the same
            // arguments.
            return BaseUIUtil.createThreeButtonDialog(activity, message, textId, standardMessage, standardButtonType, yes, no, neutral);
        }


    }

    /**
     * A state backed by an activity-managed SelectionDialog. The shown flag tracks whether the
     * dialog was displayed, and isFinished uses it to decide when checkStates must rebuild.
     */
    public abstract class PreferenceDialogAction extends DialogActionBase {

        public boolean shown;

        /**
         * The id the activity uses for this managed dialog, which hide passes to removeDialog.
         */
        public abstract int getDialogId();

        @Override
        public void onReset() {
            // Runs before super.onReset clears the dialog reference, so the dialog's own
            // wasShown() can still be read. A finished state keeps its flag.
            StatefulDialog dialog = (SelectionDialog) getDialog();
            if ((dialog != null) && !isFinished()) {
                shown = dialog.wasShown();
            }
            super.onReset();
        }

        @Override
        public void hide() {
            super.hide();
            // After dismissing, removeDialog drops the activity's cached managed dialog for this
            // id, so the next show builds a fresh one.
            final Dialog dialog = (SelectionDialog) getDialog();
            if (dialog != null) {
                Activity activity = dialog.getOwnerActivity();
                if (activity != null) {
                    activity.removeDialog(getDialogId());
                }
            }
        }

        @Override
        public void show() {
            // Only a SelectionDialog is displayed here and marks the state shown. Any other dialog
            // from createDialog stays hidden.
            if (getDialog() instanceof SelectionDialog) {
                ((SelectionDialog) getDialog()).display();
                shown = true;
            }
        }

        /**
         * Whether the state has a dialog to show; updateDialogs takes a current state that is not
         * ready off the screen.
         */
        public boolean isReady() {
            return true;
        }

        /**
         * A ready state whose dialog has not been shown (setShown(false) after new content) is
         * rebuilt by the next checkStates.
         */
        @Override
        public boolean isFinished() {
            // Example: a ready state with shown false counts as finished. checkStates then hides
            // it, resets it, rebuilds it with onPrepare and shows it, which sets shown true and
            // stops the rebuilding.
            return !shown && isReady();
        }

        /**
         * Done with the dialog: it is no longer shown nor the current state.
         */
        public void reset() {
            // Unlike SubscriptionState.reset, which starts the state again, this ends it: shown is
            // cleared and the state is released.
            shown = false;
            releaseState(this);
        }

        public void setShown(boolean shown) {
            this.shown = shown;
        }

        public boolean isShown() {
            return shown;
        }
    }

    /**
     * A dialog state that waits, pending, until it is shown; its dialog's own buttons dismiss it.
     */
    public abstract class DialogState extends PreferenceDialogAction {

        public boolean isPending() {
            // Always false here, so unless a subclass overrides it the state is never ready and
            // updateDialogs takes it off the screen.
            return false;
        }

        /** Only a pending state has a dialog to show. */
        @Override
        public boolean isReady() {
            return isPending();
        }

        public void dismiss() {
            // Same as reset: shown is cleared and releaseState is queued.
            reset();
        }
    }

    /**
     * A message state that can appear as a dialog, a tooltip, or not at all, depending on startup
     * mode and the kind of log message. Login-failure messages get a forgot-password link.
     */
    public abstract class TooltipDialogAction extends MessageAction {
        public Tooltip tooltip;
        public LogMessage logMessage;

        public static void dismissAndStartLogin(final Dialog dialog, final LogMessage lm) {
            // Cancelling runs the dialog's cancel listener, which TextDialogAction sets to its
            // cancel task, before login restarts with the message's link.
            dialog.cancel();
            BaseClient.getInstance().startLoginWithFlag(lm.getLink(), false);
        }

        public abstract boolean isHandled(final AppStartupParamsMgr.StartupMode startupMode);

        public abstract void showTooltip(final Tooltip aTooltip);

        public abstract Tooltip createTooltip();

        public abstract Dialog buildTooltipDialog(final Activity activity);

        @Override
        public void onReset() {
            // The tooltip made by createDialog is dropped together with the dialog.
            tooltip = null;
            super.onReset();
        }

        public LogMessage getLogMessage() {
            return logMessage;
        }

        public void setLogMessage(final LogMessage logMessage) {
            // decorate reads the code first, so this takes a non-null message. The stored message
            // may be a new LoginFailureReason.
            this.logMessage = decorate(logMessage);
        }

        public final boolean isLoginFailure(final LogMessage logMessage) {
            // Accepts either the connection-failed reason code or the login-failure error code.
            return logMessage != null && (logMessage.getCode() == LoginFailureReason.CONN_FAILED.getCode() || logMessage.getCode() == ErrorCode.LOGIN_FAILURE.getCode());
        }

        public final LogMessage decorate(final LogMessage logMessage) {
            final int errorCode = logMessage.getCode();
            // Only login failures are rewritten, and only when a forgot-password URL is stored.
            // Otherwise the same message object is returned.
            if (isLoginFailure(logMessage)) {
                final String forgotPasswordUrl = SharedPersistentStorage.getInstance().getMiscUrlsExtra();
                if (StringUtils.isNotEmpty(forgotPasswordUrl)) {
                    // The localized text is formatted with an opening anchor to the stored URL and
                    // a closing anchor. Its newlines become HTML line breaks so the dialog can
                    // render it as HTML.
                    final String errorMessage = AppStrings.format(AppStrings.FPASS_MESSAGE1, "<a href=\"" + forgotPasswordUrl + "\">", "</a>").replaceAll("\n", "<br/>");
                    // The new message keeps the code, title and details, carries the HTML body,
                    // and records the URL.
                    return new LoginFailureReason(errorCode, "<html>" + errorMessage + "</html>", logMessage.getTitle(), logMessage.getDetails(), forgotPasswordUrl);
                }
            }
            return logMessage;
        }

        @Override
        public void hide() {
            if (tooltip != null) {
                tooltip.hide();
            }
            super.hide();
        }

        @Override
        public void show() {
            final AppStartupParamsMgr.StartupMode mode = AppStartupParamsMgr.getStartupMode();
            // In a startup mode the subclass may claim the message through isHandled. A tooltip is
            // never shown in that case.
            if (mode != null) {
                if (!isHandled(mode)) {
                    super.show();
                }
            } else {
                // Outside startup mode, a tooltip built by createDialog, for paper-restricted
                // messages, is shown instead of the dialog.
                if (tooltip != null) {
                    showTooltip(tooltip);
                } else {
                    super.show();
                }
            }
        }

        @Override
        public Dialog createDialog() {
            // When dialogs are suppressed on startup and a startup mode is set, no dialog is built
            // at all.
            if (AllowedFeatures.suppressDialogsOnStartup()) {
                final AppStartupParamsMgr.StartupMode mode = AppStartupParamsMgr.getStartupMode();
                if (mode != null) {
                    return null;
                }
            }
            // Paper-restricted messages get a tooltip and no dialog. show() then shows the
            // tooltip.
            if (ErrorCode.isPaperRestricted(getLogMessage())) {
                tooltip = createTooltip();
                return null;
            }
            return super.createDialog();
        }

        @Override
        public Dialog buildDialog(Activity activity, String message, Runnable runnable) {
            final LogMessage lm = logMessage;
            // A login failure while the paper-trading logon state is status zero gets the
            // subclass's tooltip-style dialog instead of the message dialog.
            if (isLoginFailure(lm) && StatusCodeChecks.isStatusZero(AppConfig.INSTANCE.getPaperTradingLogonState())) {
                return buildTooltipDialog(activity);
            }
            final Dialog dialog = super.buildDialog(activity, message, runnable);
            if (lm != null) {
                if (StringUtils.isNotEmpty(lm.getLink())) {
                    // Expects the message dialog to be an ActivityAwareDialog whose content holds
                    // a LinkTextView with the message_text id.
                    final LinkTextView tv = (LinkTextView) ((ActivityAwareDialog) dialog).getContentView().findViewById(ViewIds.message_text);
                    // The auto-link mask is turned off so only the anchors in the HTML message
                    // become links. LinkMovementMethod makes those links clickable.
                    tv.setAutoLinkMask(0);
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setText(BaseUIUtil.fromHtml(lm.getMessage()), TextView.BufferType.SPANNABLE);
                    tv.linkClickCallback(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // A click on the link cancels this dialog and starts login
                                    // with the message's link.
                                    dismissAndStartLogin(dialog, lm);
                                }
                            }
                            , true
                    );
                }
            }
            return dialog;
        }
    }

    public class ConfirmAction extends MessageAction {
        /**
         * Passed with the text to the confirm dialog as UrlDialogData.
         */
        public String key;
        public final int titleId;
        public final boolean cancelable;

        public ConfirmAction(final int titleId) {
            this(titleId, true);
        }

        public ConfirmAction(final int titleId, final boolean cancelable) {
            this.titleId = titleId;
            this.cancelable = cancelable;
        }

        /**
         * Stores the key, then shows the message. Dismissing it releases the state and closes the
         * bound activity.
         */
        public void confirm(final String confirmationMessage, final String aKey) {
            key = aKey;
            showMessage(confirmationMessage, new Runnable() {
                @Override
                public void run() {
                    Activity activity = activity();
                    if (activity != null) {
                        closeActivity(activity);
                    }
                }
            });
        }

        @Override
        public Dialog createDialog() {
            final Activity activity = activity();
            // getOnCancel() is the dismiss task from showMessage, which releases and closes. A
            // cancelable action adds a second runnable that only releases the state, leaving the
            // activity open.
            return (activity != null) ? BaseUIUtil.createConfirmDialog(activity, titleId, new UrlDialogData(
                    getText(), key), getOnCancel(), (cancelable) ? new Runnable() {
                @Override
                public void run() {
                    dismissConfirmation();
                }
            } : null) : null;
        }

        public final void dismissConfirmation() {
            releaseState(ConfirmAction.this);
        }
    }

    /**
     * A dialog state holding a text message. finished makes checkStates rebuild the dialog when
     * new text arrives for a state that is already bound.
     */
    public class TextDialogAction extends DialogActionBase {
        public String text;
        public boolean finished;
        public Runnable cancelTask;
        /**
         * Default cancel task for showText: it only releases the state.
         */
        public Runnable dismissAction = new Runnable() {
            @Override
            public void run() {
                releaseState(TextDialogAction.this);
            }
        };

        @Override
        public void onPrepare() {
            // Cleared before the dialog is built. Together with showMessageInternal setting it to
            // true, this means new text for a bound state is rebuilt once: checkStates sees it
            // finished, unbinds it, and onPrepare builds the new dialog.
            finished = false;
            super.onPrepare();
        }

        @Override
        public Dialog createDialog() {
            final Activity activity = activity();
            Dialog dialog = null;
            // Empty text builds no dialog, so the state can be current with nothing on screen.
            if (activity != null && StringUtils.isNotEmpty(text)) {
                dialog = buildDialog(activity, HtmlText.prepare(text), cancelTask);
                // Cancelling the dialog also runs cancelTask, so back-press and the dialog's own
                // button take the same path.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        cancelTask.run();
                    }
                });
            }
            return dialog;
        }

        public Dialog buildDialog(Activity activity, String message, Runnable onCancel) {
            return BaseUIUtil.createMessageDialog(activity, message, onCancel);
        }

        @Override
        public boolean isFinished() {
            return finished;
        }

        public String getText() {
            return text;
        }

        public Runnable getOnCancel() {
            return cancelTask;
        }

        public void showText(final String message) {
            showMessageInternal(message, dismissAction);
        }

        public void showMessageInternal(final String message, final Runnable aOnCancel) {
            // The text, cancel task and finished flag are written on the worker in the same task
            // that makes the state current, before checkStates is posted.
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    text = message;
                    cancelTask = aOnCancel;
                    finished = true;
                    makeCurrent();
                    notifyHandler();
                }
            };
            AppWorkerThread.getInstance().execute(r);
        }
    }

    /**
     * A question to the user: show(question) asks it in an OK/Cancel dialog; OK goes to onConfirmed(), Cancel (or
     * the dialog cancelled) to onDeclined(). Either answer ends the state.
     */
    public abstract class ConfirmationBase extends TextDialogAction {

        public void show(String question) {
            // The cancel path, used by the Cancel button and by cancelling the dialog, releases
            // the state and then calls onDeclined.
            showMessageInternal(question, () -> {
                releaseState(ConfirmationBase.this);
                onDeclined();
            });
        }

        @Override
        public Dialog buildDialog(Activity activity, String message, Runnable onCancel) {
            // The confirm path releases the state and then calls onConfirmed. Both answers release
            // first and call the hook next.
            return BaseUIUtil.createConfirmDialog(activity, message, () -> {
                releaseState(ConfirmationBase.this);
                onConfirmed();
            }, onCancel);
        }

        public abstract void onConfirmed();

        public abstract void onDeclined();
    }

    /**
     * A state shown as a single Dialog. onPrepare builds it, show shows it, hide dismisses it and
     * onReset drops it, all driven by checkStates and unbindState.
     */
    public abstract class DialogActionBase extends SubscriptionState {

        public Dialog dialog;

        public abstract Dialog createDialog();

        public Dialog getDialog() {
            return dialog;
        }

        public boolean isDialogShowing() {
            // False both when no dialog was built and when the built one is not showing.
            return dialog != null && dialog.isShowing();
        }

        @Override
        public void onReset() {
            // Replaces the base onReset, so SubscriptionState.release is not called for dialog
            // states. Only the reference is dropped.
            dialog = null;
        }

        @Override
        public void doAction() {
            // NO-OP
        }

        @Override
        public void hide() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        @Override
        public void onPrepare() {
            // A null result, for example when no activity is bound, makes show and hide do
            // nothing.
            dialog = createDialog();
        }

        @Override
        public void show() {
            if (dialog != null) {
                dialog.show();
            }
        }
    }

    /**
     * A confirmation dialog as a state: markForShow() (on the worker) makes it the current state and the host's
     * showPendingDialogs() has the bound activity show it. Its buttons release it and run onPositiveAction(),
     * onNegativeAction() or onNeutralAction().
     */
    public class DialogHandler extends DialogActionBase {
        /**
         * titleId is resolved to text by getTitle. messageId is the message resource, and 0 means
         * no message.
         */
        public final int titleId;
        public final int messageId;
        public final int neutralId;

        /** neutralId: the text of a third button, or Integer.MAX_VALUE for none. */
        public DialogHandler(int titleId, int messageId, int neutralId) {
            this.titleId = titleId;
            this.messageId = messageId;
            this.neutralId = neutralId;
        }

        public String getTitle() {
            return L10N.getString(titleId);
        }

        public void onPositiveAction() {
        }

        public void onNegativeAction() {
        }

        public void onNeutralAction() {
        }

        public void markForShow() {
            // Only makes the state current. It neither executes it nor notifies, so
            // showPendingDialogs (notifyHandler) is needed to put it on screen.
            makeCurrent();
        }

        @Override
        public Dialog createDialog() {
            final Activity activity = activity();
            if (activity == null) {
                return null;
            }
            // OK uses the platform ok string and the neutral button gets neutralId. Each button
            // releases this state before running its hook.
            return createDialog(activity, getTitle(), messageId, android.R.string.ok, neutralId,
                    () -> { releaseState(DialogHandler.this); onPositiveAction(); },
                    () -> { releaseState(DialogHandler.this); onNegativeAction(); },
                    () -> { releaseState(DialogHandler.this); onNeutralAction(); });
        }

        /**
         * The dialog: title, the message of content, a positive button of text defAction, a cancel button, and a
         * neutral one of text posId unless it is 0 or Integer.MAX_VALUE; a back press runs negRun.
         */
        public Dialog createDialog(Activity activity, String title, int content, int defAction, int posId,
                                   Runnable posRun, Runnable negRun, Runnable neutRun) {
            androidx.appcompat.app.AlertDialog.Builder b = BaseUIUtil.newAlertDialogBuilder(activity).setTitle(title);
            if (content != 0) {
                b.setMessage(activity.getText(content));
            }
            b.setPositiveButton(defAction, (d, w) -> posRun.run());
            b.setNegativeButton(android.R.string.cancel, (d, w) -> negRun.run());
            // Example: neutralId Integer.MAX_VALUE or 0 gives only OK and Cancel. Any other id
            // adds a neutral button with that text.
            if (posId != 0 && posId != Integer.MAX_VALUE) {
                b.setNeutralButton(posId, (d, w) -> neutRun.run());
            }
            // Back-press or other cancellation runs negRun, so onNegativeAction also covers a
            // dismissed dialog.
            b.setOnCancelListener(d -> negRun.run());
            return b.create();
        }
    }

    /** Has the bound activity show the dialog states marked for show (DialogHandler.markForShow()). */
    public void showPendingDialogs() {
        notifyHandler();
    }

    /**
     * A UI state of the host. start or activate makes it current and runs onExecute. checkStates
     * then calls onPrepare and show on the bound activity, and unbindState later calls hide and
     * onReset. Subclasses override the hooks they need.
     */
    public abstract class SubscriptionState {

        /** The UI let go of the state: what prepare() built for it is released. */
        public void onReset() {
            // prepare and release form a pair for what the state builds for the screen.
            // checkStates calls onPrepare and unbindState calls onReset.
            release();
        }

        /** The UI is about to show the state: it builds what it shows. */
        public void onPrepare() {
            prepare();
        }

        public void prepare() {
        }

        public void release() {
        }

        /** Shown even when the activity is paused. */
        public boolean forceShow() {
            return false;
        }

        /**
         * Runs when the state becomes current: the state's action (doAction).
         */
        public void onExecute() {
            // With the defaults, onExecute calls doAction and doAction calls onEnter. Subclasses
            // replace the link in this chain that they need.
            doAction();
        }

        /** The work of the state; a state written with the enter/update/exit hooks enters here. */
        public void doAction() {
            onEnter();
        }

        /**
         * The UI shows the state: onShow, then onUpdate puts its data on the screen.
         */
        public void show() {
            onShow();
            onUpdate();
        }

        /**
         * The UI stops showing the state.
         */
        public void hide() {
            // Pairs with doAction's onEnter: onExit runs each time the UI hides the state.
            onExit();
        }

        public void onEnter() {
        }

        public void onShow() {
        }

        /**
         * Puts the state's data on the screen; also called directly when new data arrives.
         */
        public void onUpdate() {
        }

        public void onExit() {
        }

        /**
         * By default a state is active while it is the current one.
         */
        public boolean isActive() {
            // Identity comparison, so a state that has been replaced is inactive even if its
            // dialog is still being dismissed.
            return currentState == this;
        }

        /**
         * Enters the state anew: like start(), it becomes current on the worker and the UI then
         * shows it.
         */
        public void reset() {
            start();
        }

        /**
         * Leaves the state when it is still the current one; false when another state has
         * replaced it since.
         */
        public boolean deactivate() {
            // clearCurrent succeeds only if this is still current. Only then is checkStates posted
            // to take it off the screen.
            final boolean cleared = clearCurrent();
            if (cleared) {
                notifyHandler();
            }
            return cleared;
        }

        /**
         * One runnable per state: make it current, execute it, then post checkStates. Because it
         * runs on the worker, its order with other queued state changes is kept.
         */
        public Runnable startRunnable = new Runnable() {
            @Override
            public void run() {
                makeCurrent();
                onExecute();
                notifyHandler();
            }
        };

        public void start() {
            final AppWorkerThread worker = AppWorkerThread.getInstance();
            // If the worker thread is already gone, the state is not started and an error is
            // logged.
            if (worker != null) {
                worker.execute(startRunnable);
            } else {
                LogManager logManager = LogManager.getInstance();
                String message = String.format("AbstractState.startAction(%s) failed since AWorker has been already destroyed", getClass().getName());
                if (logManager != null) {
                    logger().err(message);
                } else {
                    // Falls back to the Android log when the app's LogManager no longer exists.
                    Log.e("aTws", message);
                }
            }
        }

        public String stateName() {
            return getClass().getSimpleName();
        }

        public String getStateName() {
            return stateName();
        }

        public boolean isFinished() {
            return false;
        }

        /**
         * Makes this state the current one on the calling thread (start() does it on the worker),
         * executes it and has the UI show it.
         */
        public void activate() {
            // Same steps as startRunnable but on the calling thread, so the caller must already be
            // on the thread that owns state changes.
            makeCurrent();
            onExecute();
            notifyHandler();
        }

        public void makeCurrent() {
            synchronized (stateLock) {
                // Replaces any previous current state without hiding it. The next checkStates
                // unbinds the old state and shows this one.
                currentState = this;
            }
            logger().log(".setupCurrentState setting current state - " + getStateName());
        }

        public boolean clearCurrent() {
            synchronized (stateLock) {
                // A compare-and-clear under the lock: a state that was already replaced leaves the
                // newer one in place.
                if (currentState != this) {
                    return false;
                }
                logger().log(".clearCurrentState clearing state - " + getStateName());
                currentState = null;
            }
            return true;
        }
    }

    @Override
    public final void onBind(Activity activity) {
        // The superclass binds first and the subclass hook runs next. checkStates then shows
        // whatever state is current on the new activity.
        super.onBind(activity);
        onBindActivity(activity);
        logState(".bind()->", currentState, activity);
        checkStates();
    }

    @Override
    public final void onBindToHost(FragmentHost host) {
        // The fragment-host counterpart of onBind, with the same order.
        super.onBindToHost(host);
        onBindHost(host);
        logState(".bind()->", currentState, host);
        checkStates();
    }

    @Override
    public final void onUnbind(Activity activity) {
        logState(".unbind()->", boundState, activity);
        // The shown state is hidden and reset before subclasses and the superclass let go of the
        // activity, while it is still reachable.
        unbindState();
        onUnbindActivity(activity);
        super.onUnbind(activity);
    }

    @Override
    public final void onUnbindFromHost(FragmentHost host) {
        logState(".unbind()->", boundState, host);
        unbindState();
        onUnbindHost(host);
        super.onUnbindFromHost(host);
    }

    @Override
    public void onDestroy(Activity activity) {
        // checkStates runs first on the calling thread. Clearing the current state and nulling
        // handler are then queued on the worker, so no checkStates is posted after destruction.
        checkStates();
        AppWorkerThread.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (stateLock) {
                    if (currentState != null) {
                        currentState.clearCurrent();
                    }
                }
                handler = null;
            }
        });
        super.onDestroy(activity);
    }

    @Override
    public void onActiveChanged(boolean active) {
        final AppWorkerThread worker = AppWorkerThread.getInstance();
        if (worker != null) {
            // Active gets a fresh main-looper handler and inactive gets null. The notifyHandler
            // that follows on the worker therefore refreshes only when becoming active.
            final Handler h = active ? new Handler(Looper.getMainLooper()) : null;
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    handler = h;
                    notifyHandler();
                }
            });
        }
        super.onActiveChanged(active);
    }

    public void releaseState(final SubscriptionState state) {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                synchronized (stateLock) {
                    // null releases whatever progress is pending. Example:
                    // releaseState(dialogState) leaves a pending progress A in place, while
                    // releaseState(A) or releaseState(null) clears it.
                    if (pendingProgress != null && (state == null || state == pendingProgress)) {
                        pendingProgress = null;
                    }
                    // The current state is cleared only if it is the given one, or for null. A
                    // state that was already replaced leaves the new one current.
                    if (currentState != null &&
                            (state == null || state == currentState)) {
                        currentState.clearCurrent();
                    }
                }
                // checkStates is posted even when nothing was cleared, so the UI always rechecks
                // after a release.
                notifyHandler();
            }
        };
        AppWorkerThread.getInstance().execute(r);
    }

    public final void logState(String opId, SubscriptionState state, Object container) {
        // Builds the message only when extended logging is on.
        if (logger().extLogEnabled()) {
            final StringBuilder sb = new StringBuilder();
            if (container != null) {
                sb.append(container.getClass().getName()).append("(").append(container).append(")->");
            }
            sb.append(opId).append((state == null) ? "null" : state.getStateName());
            logger().log(sb.toString());
        }
    }

    public SubscriptionState getCurrentState() {
        return currentState;
    }

    /**
     * True while a progress state that was made current has not been released yet.
     */
    public boolean isProgressVisible() {
        return pendingProgress != null;
    }

    /** Releases the progress state that is still pending (see isProgressVisible); nothing when none is. */
    public void dismissProgress() {
        // Reads the volatile field once, so the same handler is tested and released.
        ActivityHandler progress = pendingProgress;
        if (progress != null) {
            releaseState(progress);
        }
    }

    /** The request still waiting for its reply leaves the screen: its progress state is released (dismissProgress). */
    public void clearPendingRequests() {
        dismissProgress();
    }

    /**
     * On the worker: a current dialog state that is no longer ready leaves the screen; then the UI
     * shows whatever is current (a dialog state with new content is rebuilt).
     */
    public void updateDialogs() {
        AppWorkerThread.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (stateLock) {
                    // Only a PreferenceDialogAction that is not ready (for example a DialogState
                    // that is not pending) is cleared. Any other current state stays.
                    if (currentState instanceof PreferenceDialogAction && !((PreferenceDialogAction) currentState).isReady()) {
                        currentState.clearCurrent();
                    }
                }
                notifyHandler();
            }
        });
    }

    /**
     * The state is settled: it leaves the screen where it is still the current one (releaseState). The SSO dialog
     * (AssoAuthenticator.AuthDialog) settles so on its result, its cancel and its reuse; started again, it ran its
     * request anew on each result.
     */
    public void setState(final SubscriptionState state) {
        releaseState(state);
    }

    /**
     * Shows the error text in a message dialog, which closes with its button.
     */
    public void showError(final String message) {
        // A new MessageAction per call. It becomes current on the worker and is released by the
        // dialog's button.
        new MessageAction().showMessage(message);
    }

    /**
     * Queues the action on the main thread; it never runs inline.
     */
    public void postAction(final Runnable action) {
        // Uses a new main-looper handler, so it works even while the host's own handler is null.
        new Handler(Looper.getMainLooper()).post(action);
    }

    public final void checkStates() {
        final SubscriptionState theState;
        synchronized (stateLock) {
            // currentState is read once under the lock and the rest of the method works on that
            // value, so a concurrent change is picked up by the next posted check.
            theState = currentState;
        }
        logState(".checkStates()->", theState, null);
        // Rebinds when the current state changed or the bound one reports finished. Example: with
        // A bound and B current, A is hidden and reset and B is prepared and shown. With A bound,
        // current and finished, A is rebuilt and shown again.
        if (boundState != theState ||
                (boundState != null && boundState.isFinished())) {
            logState(".checkStates()=", boundState, null);
            unbindState();
            if (activity() != null) {
                boundState = theState;
                if (boundState != null) {
                    boundState.onPrepare();
                    boundState.show();
                }
            } else {
                // Without an activity nothing is shown and boundState stays null. The next bind's
                // checkStates shows the current state.
                boundState = null;
                logState("checkState() on unbinded activity: ", currentState, null);
            }
        }
    }

    /** The account management could not be opened: the bound activity shows the sign-on failure dialog (48). */
    public void showAccountManagementDialog() {
        final Activity a = activity();
        if (a != null) {
            // showDialog with id 48 runs on the UI thread of the activity captured here.
            a.runOnUiThread(() -> a.showDialog(48));
        }
    }

    /**
     * The look of the bound activity changed (e.g. its theme): the shown state is built and shown
     * again. Runs on the UI thread.
     */
    public void invalidate() {
        // Clearing boundState first makes checkStates see a change even for the same state, so it
        // is prepared and shown anew.
        unbindState();
        checkStates();
    }

    public final void unbindState() {
        if (boundState != null) {
            // hide runs before onReset, so a dialog is dismissed while its reference still exists.
            boundState.hide();
            boundState.onReset();
            boundState = null;
        }
    }

    public void notifyHandler() {
        if (handler != null) {
            handler.post(checkStatesTask);
        }
    }

    public void onBindActivity(Activity activity) {
    }

    public void onUnbindActivity(Activity activity) {
    }

    public void onBindHost(FragmentHost host) {
    }

    public void onUnbindHost(FragmentHost host) {
    }

    public void closeActivity(Activity activity) {
        // In single-fragment mode the given activity finishes. Otherwise the host's own activity()
        // is cast to BackStackOwner and popped, and the argument is not used.
        if (FragmentMode.isSingleFragmentMode()) {
            activity.finish();
        } else {
            ((BackStackOwner) activity()).popBackStack();
        }
    }

    public Class defaultActivityClass(List urlParamsObject) {
        // The argument is not read here. The class always comes from ActivityFactory.
        return ActivityFactory.getInstance().webAppActivityClass();
    }

    public static Intent webAppIntent(Context context, Class webAppActivityClass, WebAppParams webAppParams) {
        Intent intent = new Intent(context, webAppActivityClass);
        // The web-app activity reads these two extras: the parameters and a transparent flag set
        // to true.
        intent.putExtra("atws.activity.webapp.url.data", webAppParams);
        intent.putExtra("atws.activity.transparent", true);
        return intent;
    }

    public WebAppParams buildWebAppParams(String url, ServerRequest serverRequest, RestWebAppSsoParamsMgr.SSOTypeForWebApps sso, List urlParamsObject, String title, boolean showNotifications) {
        // Cookies are rejected only when notifications are shown, the URL params list is not empty
        // (Logger2.isNotEmpty), and AllowedFeatures' mode check is false. Any one failing keeps
        // cookies.
        boolean rejectCookies = showNotifications && Logger2.isNotEmpty(urlParamsObject) && !AllowedFeatures.isHsbcMode();
        WebAppParams webAppParams = new WebAppParams().serverRequest(serverRequest).url(url).rejectCookies(rejectCookies).urlParams(urlParamsObject).title(title);
        if (sso != null) {
            webAppParams.ssoType(sso);
        } else {
            // Without an explicit SSO type, the params are marked to use the default one.
            webAppParams.defaultSsoType(true);
        }
        return webAppParams;
    }

    public void openWebPage(Activity activity, String url, boolean nativeAppsAllowed, String title, ServerRequest serverRequest) {
        launchWebApp(activity, url, nativeAppsAllowed, title, serverRequest);
    }

    public void launchWebApp(Context context, String url, boolean nativeAppsAllowed, String title, ServerRequest serverRequest) {
        // No SSO type and no URL params: buildWebAppParams then uses the default SSO and never
        // rejects cookies.
        launchWebAppWith(context, url, nativeAppsAllowed, title, serverRequest, null, null);
    }

    public final Intent buildWebAppIntent(Context context, String url, boolean nativeAppsAllowed, String title, ServerRequest serverRequest, RestWebAppSsoParamsMgr.SSOTypeForWebApps own_data_url_params, List urlParamsObject) {
        // The request's own activity class, when it has one, overrides the default.
        Class activityClass = defaultActivityClass(urlParamsObject);
        if (serverRequest != null) {
            Class activityClassByRequest = serverRequest.getActivityClass();
            if (activityClassByRequest != null) {
                activityClass = activityClassByRequest;
            }
        }
        // The nativeAppsAllowed value reaching here goes into buildWebAppParams' showNotifications
        // slot. openUrl passes its showNotifications into that position.
        WebAppParams urlDataForWebApp = buildWebAppParams(url, serverRequest, own_data_url_params, urlParamsObject, title, nativeAppsAllowed);
        return webAppIntent(context, activityClass, urlDataForWebApp);
    }

    public void launchWebAppWith(Context context, String url, boolean nativeAppsAllowed, String title, ServerRequest serverRequest, RestWebAppSsoParamsMgr.SSOTypeForWebApps own_data_url_params, List urlParamsObject) {
        Intent intent = buildWebAppIntent(context, url, nativeAppsAllowed, title, serverRequest, own_data_url_params, urlParamsObject);
        // When the context is the current picture-in-picture activity, the intent is marked as
        // started from the video task.
        if (PipUtils.isCurrentActivity(context)) {
            intent.putExtra("atws.activity.video.extra_started_from_video_task", true);
        }
        context.startActivity(intent);
    }

    public final boolean openLink(final String aUrl, boolean nativeAppsAllowed, final String aTitle) {
        // Shows notifications and passes no server request.
        return openLinkInBrowser(aUrl, nativeAppsAllowed, aTitle, true, null);
    }

    public final boolean openLinkInBrowser(final String aUrl, boolean nativeAppsAllowed, final String aTitle, boolean showNotifications, final ServerRequest serverRequest) {
        return openUrl(aUrl, nativeAppsAllowed, aTitle, showNotifications, serverRequest, null, null);
    }

    public final boolean openUrl(final String aUrl, boolean nativeAppsAllowed, final String aTitle, boolean showNotifications, ServerRequest serverRequest, RestWebAppSsoParamsMgr.SSOTypeForWebApps own_data_url_params, MobileTool.ItemsProvider urlParamsProvider) {
        boolean result = true;
        // data starts as the localized failure text. Each branch that opens the link sets it to
        // null, and the result is whether it ended null.
        String data = L10N.getString(StringIds.url_open_failed);
        if (StringUtils.isNotEmpty(aUrl)) {
            Activity act = activity();
            // Falls back to the app's current activity when this host has none bound.
            Activity activity = act != null ? act : ActivityFactory.getCurrentActivity();
            if (activity != null) {
                try {
                    Uri uri = Uri.parse(aUrl);
                    String scheme = uri.getScheme();
                    if (StringUtils.isEmpty(scheme)) {
                        uri = Uri.parse("http://" + aUrl);
                        scheme = uri.getScheme();
                    }
                    // The checks run in order and the first match wins. Web schemes go to the
                    // in-app web viewer only when nativeAppsAllowed; otherwise they fall through
                    // to the later checks.
                    if (nativeAppsAllowed && (UrlUtil.isWebScheme(scheme) || UrlUtil.isSecureWebScheme(scheme))) {
                        List urlData = urlParamsProvider != null ? urlParamsProvider.getUrlParams() : null;
                        launchWebAppWith(activity, aUrl, showNotifications, aTitle, serverRequest,
                                own_data_url_params, urlData);
                        data = null;
                    } else if (UrlUtil.isExternalScheme(scheme)) {
                        // data is cleared only when LinkOpener reports that it opened the link.
                        if (LinkOpener.open(activity, aUrl, aTitle)) {
                            data = null;
                        }
                    } else if (UrlUtil.isInAppScheme(scheme)) {
                        MobileTool.ItemsProvider provider = urlParamsProvider != null ? urlParamsProvider : new MobileTool.ItemsProvider() {
                            @Override
                            public List getUrlParams() {
                                return null;
                            }

                            @Override
                            public String getTitle() {
                                return null;
                            }

                            @Override
                            public ActivityHost getSubscription() {
                                return ActivityHost.this;
                            }
                        };
                        // openMobileTool's return value becomes data, so a non-null result shows
                        // the failure dialog.
                        data = SettingsNavigator.openMobileTool(activity, uri, provider);
                    } else if (UrlUtil.isOwnerLink(aUrl)) {
                        getActivityOwner().handleLink(null);
                        data = null;
                    } else if (UrlUtil.isTradingSettingsScheme(scheme)) {
                        openTradingSettingsLink(activity, uri);
                        data = null;
                    } else {
                        final Intent intent = viewIntent(uri);
                        // No app can handle the view intent: the URL stays unopened and the
                        // failure dialog follows.
                        if (!BaseUIUtil.canResolveIntent(intent)) {
                            logger().err(String.format(".openUrl Failed to open URL %s since no appropriate application found.", aUrl));
                        } else {
                            activity.startActivity(intent);
                            data = null;
                        }
                    }
                } catch (Exception e) {
                    // Any exception while opening leaves data set, so the failure dialog is shown
                    // for it too.
                    logger().err(".openUrl Failed to open URL:" + aUrl, e);
                }
                if (data != null) {
                    // pendingLink is stored before showDialog(76), since that dialog reads its
                    // text and URL from it.
                    pendingLink = new UrlDialogData(data, aUrl);
                    activity.showDialog(76);
                }
            } else {
                // Without any activity, nothing opens and no dialog appears. The method returns
                // false.
                logger().log(".openUrl Failed to open url '" + aUrl + "' due unbinded activity", true);
            }
        } else {
            logger().err(".openUrl Attempt to open empty link in browser!");
        }
        result = (data == null);
        return result;
    }

    public final void openTradingSettingsLink(final Activity activity, final Uri uri) {
        final String reqIdStr = uri.getQueryParameter("reqId");
        // Example: a query of reqId=7 starts the settings for result with code 7. A missing,
        // unparsable, zero or negative reqId starts it without a result.
        int reqId = 0;
        if (StringUtils.isNotEmpty(reqIdStr)) {
            try {
                reqId = Integer.parseInt(reqIdStr);
            } catch (NumberFormatException e) {
                logger().err(".openTradingSettingsLink" + e.getMessage(), e);
            }
        }
        if (reqId > 0) {
            activity.startActivityForResult(ActivityFactory.getInstance().tradingSettingsIntent(activity, uri), reqId);
        } else {
            activity.startActivity(ActivityFactory.getInstance().tradingSettingsIntent(activity, uri));
        }
    }

    public void requestLink(final String linkName, final String defaultUrl, final LinksUtils.UrlFetchFailureCallback callback) {
        Map currentLinks = LinksCache.getInstance().getLinks();
        // A cached link is answered at once and nothing is shown. A blank key gives its resolved
        // URL, otherwise its key.
        final LinkItem iinfo = LinksCache.firstLink(linkName, currentLinks);
        if (iinfo != null) {
            if (iinfo.isBlankKey()) {
                callback.onUrl(iinfo.getResolvedUrl());
            } else {
                callback.onKey(iinfo.getKey());
            }
        } else {
            // On a cache miss, a cancelable progress is shown while the link request runs. The
            // user cancelling it marks it timed out.
            final CancelableState state = new CancelableState();
            state.start();
            ConnectionController.getInstance().sendMessage(LinksRequest.forPartitionSuffixed(linkName, false),
                    new LinksRequestCommand(new LinksCallback() {
                        @Override
                        public void deliver(Map resolvedTypes) {
                            // The timed-out flag is read before releasing. After a cancel, the
                            // reply is dropped and the callback never runs.
                            boolean isTimedOut = state.isTimedOut();
                            releaseState(state);
                            if (!isTimedOut) {
                                LinkItem info = LinksCache.firstLink(linkName, resolvedTypes);
                                if (info != null) {
                                    callback.onUrl(info.getResolvedUrl());
                                } else {
                                    // An answer without that link falls back to defaultUrl and
                                    // logs the miss.
                                    callback.onUrl(defaultUrl);
                                    logger().err(".requestLink Could not fetch link of type: " + linkName + ". Got empty link in response");
                                }
                            }
                        }

                        @Override
                        public void onError(String message) {
                            boolean isTimedOut = state.isTimedOut();
                            releaseState(state);
                            // Errors are always logged. defaultUrl is delivered only if the user
                            // did not cancel the progress.
                            logger().err(".requestLink Could not fetch link of type: " + linkName + ". Reason: " + message);
                            if (!isTimedOut) {
                                callback.onUrl(defaultUrl);
                            }
                        }

                    }
                    )
            );
        }
    }

    public class MobileDialogCloseSubscriptionState extends ActivityHandler {
        public MobileDialogCloseSubscriptionState() {
            // A cancelable progress whose cancel runs closeTask, closing the bound activity if it
            // is not already finishing.
            super(true, closeTask);
        }
    }
}
