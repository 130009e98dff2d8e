package atws.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.alerts2.Dialogs;
import app.bridge.ConnectionClient;
import app.bridge.TwsPlatformImpl;
import app.navigation.DialogFactory;
import app.navigation.NavigationHub;

import atws.activity.navmenu.NavMenuDrawerBase;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.AppConfig;
import atws.shared.util.BaseUIUtil;

import java.util.List;

/**
 * The logic that every BaseActivity delegates to: it binds the activity's subscription to the
 * activity, keeps the platform service, builds the navigation menu around the content, creates the
 * app-wide dialogs and runs the dialogs and intros that follow a login. The activity calls it as
 * follows: onResumeActivity (resume), onStart (post resume), onDestroyActivity (pause), onPauseActivity
 * (save instance state) and onDestroy (destroy).
 */
public class BaseActivityHelper {

    /**
     * Id of the paper account disclaimer dialog; BaseActivity keeps the dialog of this id.
     */
    public static final int PAPER_ACCOUNT_DISCLAIMER_DIALOG = 93;

    /**
     * Id of the dialog that lists the halted contract messages.
     */
    public static final int HALTED_DIALOG = 36;

    /**
     * The disclaimer is shown once per process, after the first screen of a paper login.
     */
    private static boolean s_paperDisclaimerShown;

    /**
     * What the helper needs from its activity.
     */
    public interface ActivityCallbacks {
        boolean supportsTheming();

        BaseActivity baseActivity();

        boolean isTransparent();

        /**
         * True when the subscription is bound on resume and unbound on pause; otherwise it stays
         * bound from creation to destruction.
         */
        boolean subscribeOnResumeEvent();

        Activity getActivity();

        BaseSubscription getSubscription();

        /**
         * Called once the platform service is ready for the activity.
         */
        default void onReady() {
        }

        default boolean notifiesTelemetry() {
            return false;
        }
    }

    private final ActivityCallbacks m_callbacks;

    private final PlatformReadyWaiter m_stateHolder;

    private final DialogFactory m_dialogFactory = new DialogFactory() {
    };

    private NavMenuDrawerBase m_navMenu;

    private BaseSubscription m_boundSubscription;

    private BaseSubscription m_boundLogin;

    public BaseActivityHelper(ActivityCallbacks callbacks) {
        m_callbacks = callbacks;
        m_stateHolder = new PlatformReadyWaiter(callbacks.getActivity());
        m_stateHolder.runOrQueue(callbacks::onReady);
    }

    public ActivityCallbacks callbacks() {
        return m_callbacks;
    }

    public PlatformReadyWaiter getStateHolder() {
        return m_stateHolder;
    }

    public TwsPlatformImpl getService() {
        TwsPlatformImpl service = m_stateHolder.getService();
        return service != null ? service : TwsPlatformImpl.requireInstance();
    }

    /**
     * The subscription the activity has now; the shared empty one counts as none.
     */
    private BaseSubscription subscription() {
        BaseSubscription subscription = m_callbacks.getSubscription();
        return subscription == BaseSubscription.EMPTY ? null : subscription;
    }

    private void bindSubscription() {
        BaseSubscription subscription = subscription();
        if (subscription != null && subscription != m_boundSubscription) {
            unbindSubscription();
            m_boundSubscription = subscription;
            // The activity is bound first: subclasses take bindActivity as their own hook.
            subscription.setActivity(m_callbacks.getActivity());
            subscription.bindActivity(m_callbacks.getActivity());
        }
    }

    /**
     * The login subscription follows the screen on top (BaseActivity.bindToLoginSubscription), so that the login's
     * progress, errors and its finish show on it.
     */
    private void bindLoginSubscription() {
        ConnectionClient client = ConnectionClient.getInstance2();
        BaseActivity activity = m_callbacks.baseActivity();
        BaseSubscription login = client != null ? client.getLoginSubscription() : null;
        if (login != null && activity != null && activity.bindToLoginSubscription() && login != m_boundSubscription) {
            m_boundLogin = login;
            login.setActivity(activity);
            login.bindActivity(activity);
        }
    }

    private void unbindLoginSubscription() {
        BaseSubscription login = m_boundLogin;
        if (login != null) {
            m_boundLogin = null;
            login.unbindActivity(m_callbacks.getActivity());
        }
    }

    private void unbindSubscription() {
        BaseSubscription subscription = m_boundSubscription;
        if (subscription != null) {
            m_boundSubscription = null;
            subscription.unbindActivity(m_callbacks.getActivity());
        }
    }

    /**
     * Resume: the platform is started and the subscription bound and resumed.
     */
    public void onResumeActivity() {
        // The screen in front is the hub's current activity (NavigationHub.getCurrentActivity).
        NavigationHub.attachActivity(m_callbacks.getActivity());
        m_stateHolder.runStartTask();
        // The subscription's create hook attaches it to the activity's views at each resume (they exist only after the
        // activity's onCreateGuarded; the helper itself is made before, for the nav menu); its start hook, run at
        // pause, detaches them again.
        BaseSubscription created = subscription();
        if (created != null) {
            created.onCreate(m_callbacks.getActivity());
        }
        // The first resume binds it for good where it stays bound until destroy (subscribeOnResumeEvent false): the
        // activity's content (e.g. its fragment, which that answer may depend on) exists only after its onCreate.
        bindSubscription();
        bindLoginSubscription();
        BaseSubscription subscription = subscription();
        if (subscription != null) {
            subscription.onResume(m_callbacks.getActivity());
        }
    }

    /**
     * After the whole resume: the dialogs and intros that follow a login.
     */
    public void onStart() {
        if (!isFeatureIntroAllowed()) {
            m_callbacks.baseActivity().showPaperAccountDisclaimerDialogIfNeeded();
        }
    }

    /**
     * Pause: the subscription detaches from the activity's views (its start hook) and is paused, and unbound when it
     * follows resume and pause.
     */
    public void onDestroyActivity() {
        BaseSubscription subscription = subscription();
        if (subscription != null) {
            subscription.onStart(m_callbacks.getActivity());
            subscription.onPause(m_callbacks.getActivity());
        }
        if (m_callbacks.subscribeOnResumeEvent()) {
            unbindSubscription();
        }
        unbindLoginSubscription();
        m_stateHolder.runStopTask();
    }

    /**
     * Save of the instance state: the nav menu's open state is not kept.
     */
    public void onPauseActivity() {
        if (m_navMenu != null) {
            m_navMenu.getDrawerLayout().setSaveEnabled(false);
        }
    }

    /**
     * Destroy: the subscription is unbound, and is destroyed with a finishing activity.
     */
    public void onDestroy() {
        unbindSubscription();
        Activity activity = m_callbacks.getActivity();
        BaseSubscription subscription = subscription();
        if (subscription != null && activity.isFinishing()) {
            subscription.destroy();
        }
    }

    public void onNavMenuUpdated() {
        if (m_navMenu != null) {
            m_navMenu.refresh();
        }
    }

    /**
     * The root container shows another content fragment: the nav menu marks it again.
     */
    public void onContentFragmentAttached() {
        onNavMenuUpdated();
    }

    /**
     * Wraps the content in the navigation drawer and returns the drawer as the new content.
     */
    public View createNavMenu(View contentPane, BaseActivity activity) {
        m_navMenu = createNavMenuFragment(contentPane, activity);
        return m_navMenu.getDrawerLayout();
    }

    public NavMenuDrawerBase createNavMenuFragment(View view, BaseActivity activity) {
        return new atws.activity.navmenu.DefaultNavMenu(view, activity);
    }

    public NavMenuDrawerBase getNavMenu() {
        return m_navMenu;
    }

    public Dialog createDialogWithArgs(int id, Bundle args) {
        Activity activity = m_callbacks.getActivity();
        if (id == PAPER_ACCOUNT_DISCLAIMER_DIALOG) {
            return createPaperAccountDisclaimerDialog(activity);
        }
        if (id == HALTED_DIALOG) {
            return createHaltedDialog(activity);
        }
        return m_dialogFactory.createDialog(id, args, activity);
    }

    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (id == PAPER_ACCOUNT_DISCLAIMER_DIALOG && dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).setMessage(m_callbacks.getActivity().getString(R.string.PAPER_ACCOUNT_DISCLAIMER));
        }
    }

    private Dialog createPaperAccountDisclaimerDialog(final Activity activity) {
        return BaseUIUtil.createDialogBuilder(activity)
            .setTitle(R.string.PAPER_TRADING)
            .setMessage(R.string.PAPER_ACCOUNT_DISCLAIMER)
            .setPositiveButton(R.string.OK, (dialog, which) -> onPaperAccountDisclaimerClosed(activity))
            .setOnCancelListener(dialog -> onPaperAccountDisclaimerClosed(activity))
            .create();
    }

    /**
     * Lists every halted message received; they are dropped once the user confirms.
     */
    private Dialog createHaltedDialog(final Activity activity) {
        final List<String> messages = ConnectionClient.getInstance2().haltedMessages;
        return BaseUIUtil.createDialogBuilder(activity)
            .setTitle(R.string.HALTED)
            .setMessage(TextUtils.join("\n\n", messages))
            .setPositiveButton(R.string.OK, (dialog, which) -> {
                messages.clear();
                activity.removeDialog(HALTED_DIALOG);
            })
            .create();
    }

    private void onPaperAccountDisclaimerClosed(Activity activity) {
        if (activity instanceof BaseActivity) {
            ((BaseActivity<?>) activity).onNoPaperAccountDisclaimerDialogNeeded(this);
        }
    }

    /**
     * Shows the paper account disclaimer on the first screen after a paper login. Returns false when
     * it is not needed.
     */
    public boolean showBackToLoginDialog(Activity activity) {
        if (s_paperDisclaimerShown || !AppConfig.instance.isPaperTrading() || activity.isFinishing()) {
            return false;
        }
        s_paperDisclaimerShown = true;
        activity.showDialog(PAPER_ACCOUNT_DISCLAIMER_DIALOG);
        return true;
    }

    /**
     * Whether a dialog of the screen itself (an import dialog) is up, so that the login dialogs and
     * intros wait. None by default.
     */
    public boolean isFeatureIntroAllowed() {
        return false;
    }

    /**
     * The feature intro follows the paper disclaimer when the host allows it.
     */
    public void handleFeatureIntro(Dialogs.FeatureIntroHost featureIntroHost) {
        if (featureIntroHost.allowFeatureIntro()) {
            showFeatureIntroActivity(featureIntroHost.activity());
        }
    }

    /** A dialog of the host was answered: what waits behind it (the feature intro) goes on. */
    public void proceedAfterDialog(BaseActivity activity) {
        handleFeatureIntro(activity);
    }

    public void showFeatureIntroActivity(Activity activity) {
        if (activity instanceof Dialogs.FeatureIntroHost) {
            ((Dialogs.FeatureIntroHost) activity).checkFeatureIntro();
        }
    }

    /**
     * The helper holds no pending auto login of its own.
     */
    public boolean isAutoLoginPending() {
        return false;
    }

    /**
     * Drops the halted dialog built before, so that the next one lists the new messages.
     */
    public void refreshHaltedDialog() {
        m_callbacks.getActivity().removeDialog(HALTED_DIALOG);
    }

    /** Shows or hides the page configuration icon for the activity's current config items. */
    public void updatePageConfigMenu() {
        BaseActivity activity = m_callbacks.baseActivity();
        if (activity != null) {
            activity.applyConfigIconVisibility();
        }
    }

    /** Redraws what the login state changes: the nav menu items and the page config icon. */
    public void refreshUi() {
        onNavMenuUpdated();
        updatePageConfigMenu();
    }

    /**
     * After a login: the halted dialog of the last session goes, and the UI is refreshed, on the UI thread (the login's
     * last step calls it on the worker thread, LoginSubscription.resetBaseLogic).
     */
    public void resetUi() {
        m_callbacks.getActivity().runOnUiThread(() -> {
            refreshHaltedDialog();
            refreshUi();
        });
    }

    public void handleHotKey(KeyEvent event) {
        DebugHotKeyManager.handleKey(m_callbacks.getActivity(), event);
    }
}
